/*
 * Holds a mutable latitude/longitude pair, built from an Android Location, an address or a crew,
 * and turns it into the point types of Google Maps, osmdroid and Yandex MapKit. It compares points
 * in two ways: isSamePoint allows a small tolerance, while equals and hashCode compare the exact
 * double values.
 */
package geo;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import address.Address;
import address.Address2;
import crews.Crew;

/**
 * A point on the map. (0, 0) stands for "no point", so a fresh MapPoint is not valid.
 * lastTouchTime is the moment the user moved the map to this point, or 0.
 */
public class MapPoint {
    /**
     * Two points closer than this, in degrees on each axis, are the same point.
     */
    private static final double SAME_POINT_EPSILON = 1e-6;

    public double latitude;
    public double longitude;
    public long lastTouchTime;

    public MapPoint() {
    }

    public MapPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public MapPoint(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public MapPoint(Address address) {
        this(address.getLatitude(), address.getLongitude());
    }

    public MapPoint(Address2 address) {
        this(address.getLatitude(), address.getLongitude());
    }

    public MapPoint(Crew crew) {
        this(crew.getLatitude(), crew.getLongitude());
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

    public void setTimestamp(long timestamp) {
        this.lastTouchTime = timestamp;
    }

    /**
     * Rejects (0, 0) and anything outside ±90 latitude or ±180 longitude; for example (91, 10)
     * fails the range check, and NaN fails too because every comparison with NaN is false.
     */
    public boolean isValid() {
        return (latitude != 0.0 || longitude != 0.0)
                && latitude >= -90.0 && latitude <= 90.0
                && longitude >= -180.0 && longitude <= 180.0;
    }

    public boolean isSamePoint(MapPoint other) {
        // Each axis must differ by less than 1e-6, so 55.7000001 and 55.7000009 (difference 8e-7)
        // match; null never matches.
        return other != null
                && Math.abs(latitude - other.latitude) < SAME_POINT_EPSILON
                && Math.abs(longitude - other.longitude) < SAME_POINT_EPSILON;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    public org.osmdroid.util.GeoPoint toOsmGeoPoint() {
        return new org.osmdroid.util.GeoPoint(latitude, longitude);
    }

    public com.yandex.mapkit.geometry.Point toPoint() {
        return new com.yandex.mapkit.geometry.Point(latitude, longitude);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MapPoint)) {
            return false;
        }
        MapPoint other = (MapPoint) o;
        // Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, which keeps
        // equals in step with doubleToLongBits in hashCode.
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        // Both coordinates feed the hash, so points equal under equals hash alike; the fold below
        // mixes the high 32 bits into the int.
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        return (int) (bits ^ (bits >>> 32));
    }
}
