package companies;

import java.util.List;

import cities.City;

/**
 * A taxi company of the service group and the cities it works in. The company the client works
 * with is marked selected on the client.
 */
public class TaxiCompany {
    private String id;
    private String code;
    private String name;
    private String title;
    private String logoUrl;
    private List<City> cities;
    private transient boolean selected;

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    /**
     * The company's key in the service group, used to address it in requests.
     */
    public String getName() {
        return name;
    }

    /**
     * The name shown to the client.
     */
    public String getTitle() {
        return title;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public List<City> getCities() {
        return cities;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Two entries are the same company when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TaxiCompany)) {
            return false;
        }
        TaxiCompany other = (TaxiCompany) o;
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
