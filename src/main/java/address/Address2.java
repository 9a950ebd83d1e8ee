/*
 * Holds one order point as the client edits it, with what goes to the driver, and converts from
 * the other address shapes: Address, a geocoder result, a history or favourite entry, or another
 * Address2. The constructor used decides confirmed and source: a geocoder result or history entry
 * is always confirmed, an Address keeps its own flag, and only some constructors set source. The
 * extract methods pull entrance, floor and flat numbers out of free house text with regular
 * expressions. Equality compares only title and point.
 */
package address;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import addresses.OrderAddress;
import geo.GeoPoint;
import geocoder.GeocodingResult;
import history.HistoryAddress;

/**
 * A point of the order the client is putting together: departure, stop or arrival. Besides the
 * place it carries what the client adds for the driver: entrance, flat, comment. (0, 0) stands
 * for "no coordinates". source tells where the address was picked: "map", "search", "point".
 */
public class Address2 implements OrderAddress, AddressCoords, GeoPoint {
    /**
     * Finds the entrance marker, as the full word or either abbreviation, followed by digits. The
     * lookbehind rejects a marker that ends a longer word. In "5 п. 2 эт. 3 кв. 14" the space
     * before "п." lets it match, and group 1 is "2".
     */
    private static final Pattern SECTION = Pattern.compile("(?<!\\p{L})(?:подъезд|под\\.?|п\\.)\\s*(\\d+)");
    /**
     * Matches the floor marker or its abbreviation before digits, giving "3" for the same text;
     * extractPorch uses it.
     */
    private static final Pattern PORCH = Pattern.compile("(?:этаж|эт\\.?)\\s*(\\d+)");
    /**
     * Matches the flat marker. \w+ also takes ASCII letters, so "кв. 14b" gives "14b"; the example
     * text gives "14".
     */
    private static final Pattern FLOOR = Pattern.compile("(?:квартира|кв\\.?)\\s*(\\w+)");

    private String title;
    private String subtitle;
    private String description;
    private String comment;
    private String entrance;
    /**
     * section, porch and floor are written only by their setters and the copy constructor, and
     * apartment only by the copy constructor. The extract methods return values without storing
     * them.
     */
    private String apartment;
    private String section;
    private String porch;
    private String floor;
    /**
     * 0.0 in both latitude and longitude means no point, which is what a fresh Address2() holds.
     */
    private double latitude;
    private double longitude;
    private String source;
    private String name;
    /**
     * Boxed so that null can mean "not a saved favourite"; isMarked tests it.
     */
    private Integer remoteId;
    private boolean poi;
    private boolean confirmed;
    private long requestId;

    public Address2() {
    }

    /**
     * Copies all 17 fields. A field added later must be added here too, or copies will lose it.
     */
    public Address2(Address2 address) {
        this.title = address.title;
        this.subtitle = address.subtitle;
        this.description = address.description;
        this.comment = address.comment;
        this.entrance = address.entrance;
        this.apartment = address.apartment;
        this.section = address.section;
        this.porch = address.porch;
        this.floor = address.floor;
        this.latitude = address.latitude;
        this.longitude = address.longitude;
        this.source = address.source;
        this.name = address.name;
        this.remoteId = address.remoteId;
        this.poi = address.poi;
        this.confirmed = address.confirmed;
        this.requestId = address.requestId;
    }

    /**
     * Takes only the fields the two types share. Comment, flat, source and remoteId stay unset, so
     * the result is never marked, and a POINT type becomes poi.
     */
    public Address2(Address address) {
        this.title = address.getTitle();
        this.subtitle = address.getSubtitle();
        this.description = address.getDescription();
        this.entrance = address.getEntrance();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.name = address.getFavoriteTitle();
        this.poi = address.getType() == Address.AddressType.POINT;
        this.confirmed = address.isConfirmed();
    }

    /**
     * Runs the one-argument constructor, then records where the address was picked, such as
     * "search".
     */
    public Address2(Address address, String source) {
        this(address);
        this.source = source;
    }

    /**
     * A geocoder hit counts as confirmed whatever its text; entrance and comment start empty.
     */
    public Address2(GeocodingResult result, String source) {
        this.title = result.getTitle();
        this.subtitle = result.getSubtitle();
        this.latitude = result.getLatitude();
        this.longitude = result.getLongitude();
        this.source = source;
        this.confirmed = true;
    }

    /**
     * A favourite or history entry; it keeps the entry's server id.
     */
    public Address2(HistoryAddress address) {
        this.title = address.getTitle();
        this.subtitle = address.getSubtitle();
        this.entrance = address.getEntrance();
        this.comment = address.getComment();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.name = address.getName();
        // isMarked follows this id, so the copy counts as a saved favourite when the entry has
        // one.
        this.remoteId = address.getRemoteId();
        this.poi = address.isPoi();
        this.confirmed = true;
    }

    /**
     * The favourite this address was taken from, or null.
     */
    public Integer getRemoteId() {
        return remoteId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getApartment() {
        return apartment;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setPorch(String porch) {
        this.porch = porch;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * The client's own name for the place, set for favourites.
     */
    public String getFavoriteName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The time of the map touch this address was geocoded for; see GeocodingRequest.
     */
    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public boolean isPoi() {
        return poi;
    }

    /**
     * A saved favourite.
     */
    public boolean isMarked() {
        return remoteId != null;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean hasCoordinates() {
        // -0.0 also counts as zero here, since != compares values.
        return latitude != 0.0 || longitude != 0.0;
    }

    /**
     * A point picked without any text.
     */
    public boolean isOnlyCoordinates() {
        return TextUtils.isEmpty(title) && hasCoordinates();
    }

    public boolean isValid() {
        // (0, 0) fails through hasCoordinates even though it is in range; (91, 10) fails the
        // latitude bound.
        return hasCoordinates()
                && latitude >= -90.0 && latitude <= 90.0
                && longitude >= -180.0 && longitude <= 180.0;
    }

    /**
     * No text to show.
     */
    @Override
    public boolean isEmpty() {
        // Unlike Address.isEmpty, coordinates are ignored here, so a map point without text is
        // empty. isUnset is the check that needs both text and point missing.
        return TextUtils.isEmpty(title);
    }

    /**
     * Neither text nor a point.
     */
    public boolean isUnset() {
        return isEmpty() && !hasCoordinates();
    }

    @Override
    public boolean isUndefined() {
        return !hasCoordinates();
    }

    @Override
    public boolean isExact() {
        return confirmed && hasCoordinates();
    }

    /**
     * Lower case, trimmed, single spaces; null stays null.
     */
    public String normalizeHouse(String house) {
        // The patterns are case-sensitive and written in lower case. Running house text through
        // this first lets "Кв. 14" match as well.
        return house == null ? null : house.trim().toLowerCase().replaceAll("\\s+", " ");
    }

    /**
     * The entrance number in house text such as "5 п. 2 эт. 3 кв. 14", or null.
     */
    public String extractSection(String house) {
        return find(SECTION, house);
    }

    /**
     * The floor number in house text, or null.
     */
    public String extractPorch(String house) {
        return find(PORCH, house);
    }

    /**
     * The flat in house text, or null.
     */
    public String extractFloor(String house) {
        return find(FLOOR, house);
    }

    private static String find(Pattern pattern, String text) {
        // Null text gives null rather than reaching the matcher.
        if (text == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(text);
        // Only the first match counts, and group 1 is the captured number, so "эт. 3 эт. 4" gives
        // "3".
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Same text at the same point.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Address2)) {
            return false;
        }
        Address2 other = (Address2) o;
        // Entrance, comment, source and the other fields are ignored. Double.compare treats 0.0
        // and -0.0 as different values.
        return TextUtils.equals(title, other.title)
                && Double.compare(latitude, other.latitude) == 0
                && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the title alone. This stays consistent with equals because equal objects share a
        // title; every untitled address hashes to 0.
        return title != null ? title.hashCode() : 0;
    }
}
