package address;

import androidx.annotation.Keep;

/**
 * A refined address search: the street and title of a chosen suggestion plus the house typed
 * after it.
 */
@Keep
public class AddressQuery {

    private String street;
    private String house;
    private String title;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setName(String name) {
        this.title = name;
    }
}
