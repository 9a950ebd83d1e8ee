package geo;

import android.text.TextUtils;

import address.Address;
import geocoder.GeocodingResult;
import origin.AddressOrigin;

/**
 * An address a geocoder found. A point of interest is titled by its name, anything else by street
 * and house; the city is the subtitle. A street result has no position.
 */
public class GeocodedAddressImpl extends Address implements GeocodingResult {
    private final String name;

    public GeocodedAddressImpl(String street, String house, String city, String point, MapPoint position,
                               AddressType type, AddressOrigin.GeocoderSource source) {
        this.street = street;
        this.house = house;
        this.locality = city;
        this.name = TextUtils.isEmpty(point) ? null : point;
        this.title = !TextUtils.isEmpty(point) ? point
                : TextUtils.isEmpty(house) ? street : street + ", " + house;
        this.subtitle = city;
        if (position != null) {
            this.latitude = position.getLatitude();
            this.longitude = position.getLongitude();
        }
        this.type = type;
        this.source = source;
        this.confirmed = position != null;
    }

    @Override
    public String getName() {
        return name;
    }
}
