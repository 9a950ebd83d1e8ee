package geo;

/**
 * Something with a position on the map. (0, 0) stands for "no coordinates".
 */
public interface GeoPoint {

    double getLatitude();

    double getLongitude();

    boolean hasCoordinates();
}
