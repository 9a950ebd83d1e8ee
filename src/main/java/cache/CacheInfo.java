package cache;

import companies.TaxiCompany;

/**
 * What a cached server list was loaded for: the company and whether the cache has been checked
 * against it in this run.
 */
public class CacheInfo {

    public enum State {
        NOT_LOADED,
        LOADED,
        CACHE_CHECKED
    }

    private final String companyId;
    private State state;

    public CacheInfo(TaxiCompany company, State state) {
        this.companyId = company != null ? String.valueOf(company.getId()) : null;
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * True when the cache holds data loaded for this company.
     */
    public boolean isLoadedFor(TaxiCompany company) {
        return state != State.NOT_LOADED && company != null && companyId != null
                && companyId.equals(String.valueOf(company.getId()));
    }
}
