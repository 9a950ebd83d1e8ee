package cities;

import androidx.annotation.Keep;

import companies.TaxiCompany;

/**
 * A city a taxi company serves. The same city may be listed under several companies with
 * different ids; such copies are equal by name.
 */
@Keep
public class City {

    private int id;
    private String name;
    private double latitude;
    private double longitude;
    private boolean available;
    private boolean defaultCity;
    private boolean selected;
    private TaxiCompany company;
    private CityRestrictions restrictions;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isAvailable() {
        return available;
    }

    /** The city picked when the user's location matches none. */
    public boolean isDefault() {
        return defaultCity;
    }

    /** The "all cities" row of the list, which has no id of its own. */
    public boolean isAll() {
        return id == 0;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public TaxiCompany getCompany() {
        return company;
    }

    public CityRestrictions getRestrictions() {
        return restrictions;
    }

    /** The very same entry, as opposed to a copy under another company. */
    public boolean matches(City other) {
        return other != null && other.id == id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof City && name != null && name.equalsIgnoreCase(((City) o).name);
    }

    @Override
    public int hashCode() {
        return name != null ? name.toLowerCase().hashCode() : 0;
    }

    /** The zone around the city centre where orders are taken. */
    @Keep
    public static class CityRestrictions {
        private boolean enabled;
        private double latitude;
        private double longitude;
        private double radiusMeters;

        public boolean isEnabled() {
            return enabled;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getRadiusMeters() {
            return radiusMeters;
        }
    }
}
