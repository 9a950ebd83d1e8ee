/*
 * Decides whether a point lies within a radius, using Android Location to compute distances in
 * metres. One check compares the driver's current position against the configured order radius,
 * one compares two given points against a given radius, and one tests a point against a city
 * zone's centre and radius.
 */
package app.geo;

import android.location.Location;

import settings.DistanceSettings;

import cities.City;

import location.LocationManager;

/**
 * Helpers for geographic distance checks.
 */
public class GeoDistance {
    /**
     * Returns kilometres: distanceTo yields metres as a float, so 2500 m becomes 2.5.
     */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        Location loc1 = new Location("");
        loc1.setLatitude(lat1);
        loc1.setLongitude(lng1);

        Location loc2 = new Location("");
        loc2.setLatitude(lat2);
        loc2.setLongitude(lng2);

        return loc1.distanceTo(loc2) / 1000.0;
    }

    public static boolean isWithinAllowedRadius(double orderLat, double orderLng) {
        double allowedMeters = DistanceSettings.getRadiusKm() * 1000.0;
        // A zero or negative configured radius turns the check off, so every order passes.
        if (allowedMeters <= 0) return true;
        LocationManager locMgr = LocationManager.getInstance();
        try {
            double driverLat = locMgr.getLatitude();
            double driverLng = locMgr.getLongitude();
            float[] results = new float[1];
            Location.distanceBetween(driverLat, driverLng, orderLat, orderLng, results);
            return results[0] <= allowedMeters;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isWithinRadiusOf(double centerLat, double centerLng, double lat, double lng, double radiusMeters) {
        try {
            float[] results = new float[1];
            Location.distanceBetween(lat, lng, centerLat, centerLng, results);
            return results[0] <= radiusMeters;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isInsideZone(double lat, double lng, City.CityRestrictions zone) {
        if (zone == null || zone.getRadiusMeters() <= 0) return false;
        double distKm = distanceKm(lat, lng, zone.getLatitude(), zone.getLongitude());
        double radiusKm = zone.getRadiusMeters() / 1000.0;
        // Strict less-than puts a point exactly on the boundary outside, unlike the <= in the
        // other checks.
        return distKm < radiusKm;
    }
}
