package geocoder;

/**
 * An address a geocoder found for a position or a query.
 */
public interface GeocodingResult {

    String getTitle();

    String getSubtitle();

    /** The place's own name, such as a shop or a station; null for a plain address. */
    String getName();

    double getLatitude();

    double getLongitude();

    boolean hasCoordinates();

    void setLatitude(double latitude);

    void setLongitude(double longitude);
}
