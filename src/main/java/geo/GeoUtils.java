package geo;

import android.location.Location;

import cities.City;

/**
 * Distances and midpoints between coordinates, and city range checks.
 */
public class GeoUtils {

    /** A city is "near" a position within this many metres of its centre. */
    private static final float NEAR_DISTANCE_METERS = 50000f;

    private GeoUtils() {
    }

    private static float distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        float[] results = new float[1];
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        return results[0];
    }

    public static boolean isNear(double latitude1, double longitude1, double latitude2, double longitude2) {
        return distance(latitude1, longitude1, latitude2, longitude2) <= NEAR_DISTANCE_METERS;
    }

    /**
     * Whether the location lies within the city's restriction circle; strict leaves out the
     * boundary itself. A city without restrictions contains nothing.
     */
    public static boolean isInsideCity(Location location, City city, boolean strict) {
        City.CityRestrictions restrictions = city.getRestrictions();
        if (restrictions == null) {
            return false;
        }
        float distance = distance(location.getLatitude(), location.getLongitude(),
                restrictions.getLatitude(), restrictions.getLongitude());
        return strict ? distance < restrictions.getRadiusMeters() : distance <= restrictions.getRadiusMeters();
    }

    public static MapPoint getMidpoint(double latitude1, double longitude1, double latitude2, double longitude2) {
        return new MapPoint((latitude1 + latitude2) / 2, (longitude1 + longitude2) / 2);
    }

    public static Location getMidpointLocation(double latitude1, double longitude1, double latitude2, double longitude2) {
        Location location = new Location("");
        location.setLatitude((latitude1 + latitude2) / 2);
        location.setLongitude((longitude1 + longitude2) / 2);
        return location;
    }
}
