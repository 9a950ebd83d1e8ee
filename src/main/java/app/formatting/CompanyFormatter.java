package app.formatting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import api.OrderApi;

import app.garlavex.GarlaVexManager;

import cache.CacheInfo;

import companies.TaxiCompany;

import io.reactivex.Single;

import retrofit2.Response;

/**
 * The taxi companies' own details (name, address, phone, tariffs and privacy texts as HTML),
 * loaded per company from the taxi server and kept for this run. Missing details read as null,
 * the privacy text as "".
 */
public class CompanyFormatter {

    private static CompanyFormatter instance;

    private final Map<String, JsonObject> details = new HashMap<>();
    private final Map<String, CacheInfo> cacheInfos = new HashMap<>();

    public static CompanyFormatter getInstance() {
        if (instance == null) {
            instance = new CompanyFormatter();
        }
        return instance;
    }

    /**
     * True unless details were already loaded for this company in this run.
     */
    public static boolean shouldUpdate(CacheInfo cacheInfo, TaxiCompany company) {
        return cacheInfo == null || !cacheInfo.isLoadedFor(company);
    }

    public CacheInfo getCacheInfo(TaxiCompany company) {
        return company != null ? cacheInfos.get(company.getId()) : null;
    }

    public void setCacheState(CacheInfo.State state, TaxiCompany company) {
        CacheInfo cacheInfo = cacheInfos.get(company.getId());
        if (cacheInfo == null) {
            cacheInfos.put(company.getId(), new CacheInfo(company, state));
        } else {
            cacheInfo.setState(state);
        }
    }

    /**
     * Loads the company's details; the server answers {"code": 0, "data": {"name", "address",
     * "phone", "tariffs", "privacy"}}. Any other answer fails with IOException.
     */
    public Single<Boolean> loadCompany(String companyId) {
        return Single.fromCallable(() -> {
            Response<JsonObject> response = OrderApi.getService().getTaxiInfo(companyId);
            JsonObject body = response != null ? response.body() : null;
            if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0) {
                throw new IOException("taxi info request failed");
            }
            details.put(companyId, body.getAsJsonObject("data"));
            for (TaxiCompany company : GarlaVexManager.getInstance().getGroups()) {
                if (companyId.equals(company.getId())) {
                    setCacheState(CacheInfo.State.LOADED, company);
                }
            }
            return Boolean.TRUE;
        });
    }

    private String getDetail(TaxiCompany company, String name) {
        JsonObject companyDetails = company != null ? details.get(company.getId()) : null;
        JsonElement value = companyDetails != null ? companyDetails.get(name) : null;
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }

    private static TaxiCompany selectedCompany() {
        return GarlaVexManager.getInstance().getSelectedGroup();
    }

    /**
     * The company's phone number.
     */
    public String format(TaxiCompany company) {
        return getPhone(company);
    }

    public String getPhone(TaxiCompany company) {
        return getDetail(company, "phone");
    }

    /** The selected company's phone number. */
    public String getPhone() {
        return getPhone(selectedCompany());
    }

    /**
     * The selected company's phone, else the first loaded company's.
     */
    public String getDefaultPhone() {
        String phone = getPhone();
        if (phone == null) {
            for (JsonObject companyDetails : details.values()) {
                JsonElement value = companyDetails.get("phone");
                if (value != null && !value.isJsonNull()) {
                    return value.getAsString();
                }
            }
        }
        return phone;
    }

    /**
     * The loaded name, or the company's own when no details are loaded.
     */
    public String getCompanyName(TaxiCompany company) {
        String name = getDetail(company, "name");
        return name != null || company == null ? name : company.getName();
    }

    /** The selected company's name. */
    public String getCompanyName() {
        return getCompanyName(selectedCompany());
    }

    public String getCompanyAddress(TaxiCompany company) {
        return getDetail(company, "address");
    }

    /** The company's tariffs as HTML. */
    public String getTariffsInfo(TaxiCompany company) {
        return getDetail(company, "tariffs");
    }

    /** The selected company's privacy policy as HTML. */
    public String getPrivacyText() {
        String text = getDetail(selectedCompany(), "privacy");
        return text != null ? text : "";
    }
}
