package address;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import addresses.AddressInfo;
import addresses.OrderAddress;
import addresslist.ListItem;
import geo.GeoAddress;
import geo.GeoPoint;
import history.HistoryAddress;
import origin.AddressOrigin;

/**
 * An address as the server and the geocoders give it: a place of a created order, a search
 * result or a suggestion. (0, 0) stands for "no coordinates". A title may carry the entrance,
 * floor and flat after a "*" as a bracketed list; those are its details.
 */
public class Address implements OrderAddress, GeoPoint, AddressCoords {

    public enum AddressType {
        ARRIVAL, DEPARTURE, STREET, HOUSE, POINT, UNKNOWN
    }

    protected String title;
    protected String subtitle;
    protected String description;
    protected String entrance;
    protected String street;
    protected String house;
    protected String locality;
    protected double latitude;
    protected double longitude;
    protected AddressType type;
    protected AddressOrigin.GeocoderSource source = AddressOrigin.GeocoderSource.LOCAL;
    protected boolean confirmed;
    protected boolean fromMap;
    protected boolean intermediate;
    protected String favoriteTitle;
    protected String favoriteSubtitle;
    private boolean selected;

    public Address() {
    }

    /**
     * A typed address: only its text, not confirmed.
     */
    public Address(String title) {
        this.title = title;
    }

    public Address(Address2 address, boolean confirmed) {
        this.title = address.getTitle();
        this.subtitle = address.getSubtitle();
        this.description = address.getDescription();
        this.entrance = address.getEntrance();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.favoriteTitle = address.getFavoriteName();
        this.confirmed = confirmed;
        this.fromMap = "map".equals(address.getSource());
    }

    /**
     * The address the editor holds: its text, entrance and position, not confirmed.
     */
    public Address(GeoAddress address) {
        this.title = address.getTitle();
        this.subtitle = address.getSubtitle();
        this.entrance = address.getEntrance();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
    }

    public Address(AddressInfo address) {
        this.title = address.getTitle();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.confirmed = address.isRecognized();
    }

    public Address(HistoryAddress address) {
        this.title = address.getTitle();
        this.subtitle = address.getSubtitle();
        this.entrance = address.getEntrance();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.type = address.isPoi() ? AddressType.POINT : AddressType.HOUSE;
        this.favoriteTitle = address.getName();
        this.favoriteSubtitle = address.getTitle();
        this.confirmed = true;
    }

    public Address(ListItem item) {
        Address address = item.getAddress();
        this.title = item.getTitle();
        this.subtitle = address.subtitle;
        this.description = address.description;
        this.entrance = address.entrance;
        this.street = address.street;
        this.house = address.house;
        this.locality = address.locality;
        this.latitude = address.latitude;
        this.longitude = address.longitude;
        this.type = address.type;
        this.source = address.source;
        this.confirmed = address.confirmed;
        this.fromMap = address.fromMap;
        this.favoriteTitle = address.favoriteTitle;
        this.favoriteSubtitle = address.favoriteSubtitle;
    }

    /**
     * Locality, street and house joined with the separator, skipping empty parts; the entrance is
     * added for a departure. Empty for a null address.
     */
    public static String getFullAddress(Address address, AddressType type, String separator) {
        if (address == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        addPart(parts, address.locality);
        String shortAddress = address.getShortAddress(type, separator);
        addPart(parts, shortAddress);
        if (parts.isEmpty()) {
            addPart(parts, address.title);
        }
        return TextUtils.join(separator, parts);
    }

    private static void addPart(List<String> parts, String part) {
        if (!TextUtils.isEmpty(part)) {
            parts.add(part);
        }
    }

    /**
     * Street and house joined with the separator, skipping empty parts; the entrance is added for
     * a departure. Empty when there is neither street nor house.
     */
    public String getShortAddress(AddressType type, String separator) {
        List<String> parts = new ArrayList<>();
        addPart(parts, street);
        addPart(parts, house);
        if (!parts.isEmpty() && type == AddressType.DEPARTURE) {
            addPart(parts, entrance);
        }
        return TextUtils.join(separator, parts);
    }

    /**
     * The title, with the entrance after the separator for a departure.
     */
    public String getFormattedAddress(AddressType type, String separator) {
        String text = title != null ? title : "";
        if (type == AddressType.DEPARTURE && !TextUtils.isEmpty(entrance)) {
            text = text.isEmpty() ? entrance : text + separator + entrance;
        }
        return text;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getEntrance() {
        return entrance;
    }

    public String getStreetName() {
        return street;
    }

    public String getHouse() {
        return house;
    }

    public String getLocality() {
        return locality;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public AddressType getType() {
        return type;
    }

    public AddressOrigin.GeocoderSource getSource() {
        return source;
    }

    public String getFavoriteTitle() {
        return favoriteTitle;
    }

    public String getFavoriteSubtitle() {
        return favoriteSubtitle;
    }

    public boolean isFavorite() {
        return !TextUtils.isEmpty(favoriteTitle);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Set on an address reverse geocoded from a map point.
     */
    public boolean isFromMap() {
        return fromMap;
    }

    /**
     * A stop between the departure and the arrival.
     */
    public boolean isIntermediate() {
        return intermediate;
    }

    /**
     * The geocoder found a house or a named place, not just a street.
     */
    public boolean isResolved() {
        return type == AddressType.HOUSE || type == AddressType.POINT;
    }

    public boolean hasCoordinates() {
        return latitude != 0.0 || longitude != 0.0;
    }

    public boolean isValid() {
        return hasCoordinates()
                && latitude >= -90.0 && latitude <= 90.0
                && longitude >= -180.0 && longitude <= 180.0;
    }

    /**
     * A point with no text to show for it.
     */
    public boolean isOnlyCoordinates() {
        return TextUtils.isEmpty(title) && hasCoordinates();
    }

    @Override
    public boolean isEmpty() {
        return TextUtils.isEmpty(title) && !hasCoordinates();
    }

    @Override
    public boolean isUndefined() {
        return !hasCoordinates();
    }

    @Override
    public boolean isExact() {
        return confirmed && hasCoordinates();
    }

    public boolean hasDetailsInTitle() {
        return title != null && title.contains("*");
    }

    /**
     * Drops the details part of the title, from the "*" on.
     */
    public void clearDetails() {
        if (hasDetailsInTitle()) {
            title = title.substring(0, title.indexOf('*')).trim();
        }
    }

    /**
     * Same text and, to six decimal places, the same point.
     */
    public boolean isSameAs(Address other) {
        return other != null
                && TextUtils.equals(title, other.title)
                && Math.round(latitude * 1e6) == Math.round(other.latitude * 1e6)
                && Math.round(longitude * 1e6) == Math.round(other.longitude * 1e6);
    }
}
