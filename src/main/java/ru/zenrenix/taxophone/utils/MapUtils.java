package ru.zenrenix.taxophone.utils;

import android.animation.TypeEvaluator;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.Random;

import app.garlavex.GarlaVexManager;

import cities.City;

import geo.MapPoint;

/**
 * Coordinate helpers for the map views: bounds of point sets, bearings, distances and the
 * default camera position.
 */
public class MapUtils {

    /** Side of a point set. */
    public enum Direction {
        NORTH,
        SOUTH,
        EAST,
        WEST
    }

    /**
     * Moves a position along the straight line between two coordinates, for marker animations.
     */
    public static class LatLngEvaluator implements TypeEvaluator<LatLng> {
        @Override
        public LatLng evaluate(float fraction, LatLng start, LatLng end) {
            return new LatLng(start.latitude + (end.latitude - start.latitude) * fraction,
                    start.longitude + (end.longitude - start.longitude) * fraction);
        }
    }

    /** Two positions closer than this in degrees (about a metre) count as the same. */
    private static final double SAME_POSITION_DEGREES = 1e-5;

    private static final Random random = new Random();

    /**
     * The point furthest to the given side, or null when no point is valid.
     */
    public static LatLng getExtremePoint(MapPoint[] points, Direction direction) {
        MapPoint extreme = null;
        for (MapPoint point : points) {
            if (point == null || !point.isValid()) {
                continue;
            }
            if (extreme == null
                    || direction == Direction.NORTH && point.getLatitude() > extreme.getLatitude()
                    || direction == Direction.SOUTH && point.getLatitude() < extreme.getLatitude()
                    || direction == Direction.EAST && point.getLongitude() > extreme.getLongitude()
                    || direction == Direction.WEST && point.getLongitude() < extreme.getLongitude()) {
                extreme = point;
            }
        }
        return extreme != null ? new LatLng(extreme.getLatitude(), extreme.getLongitude()) : null;
    }

    /**
     * The centre of the points' bounding box, or null when no point is valid.
     */
    public static LatLng getCenter(MapPoint[] points) {
        LatLng north = getExtremePoint(points, Direction.NORTH);
        if (north == null) {
            return null;
        }
        LatLng south = getExtremePoint(points, Direction.SOUTH);
        LatLng east = getExtremePoint(points, Direction.EAST);
        LatLng west = getExtremePoint(points, Direction.WEST);
        return new LatLng((north.latitude + south.latitude) / 2, (east.longitude + west.longitude) / 2);
    }

    public static MapPoint getMidpoint(double latitude1, double longitude1, double latitude2, double longitude2) {
        return new MapPoint((latitude1 + latitude2) / 2, (longitude1 + longitude2) / 2);
    }

    /**
     * Two nulls are the same position; one null is not the same as anything.
     */
    public static boolean isSamePosition(LatLng first, LatLng second) {
        if (first == null || second == null) {
            return first == second;
        }
        return Math.abs(first.latitude - second.latitude) < SAME_POSITION_DEGREES
                && Math.abs(first.longitude - second.longitude) < SAME_POSITION_DEGREES;
    }

    public static boolean isSamePoint(LatLng first, LatLng second) {
        return isSamePosition(first, second);
    }

    /**
     * A random point at most radius metres from the origin.
     */
    public static Location getRandomPoint(Location origin, double radius) {
        double distance = radius * Math.sqrt(random.nextDouble());
        double bearing = Math.toRadians(random.nextDouble() * 360);
        double metresPerDegree = 111320d;
        Location point = new Location(origin);
        point.setLatitude(origin.getLatitude() + distance * Math.cos(bearing) / metresPerDegree);
        point.setLongitude(origin.getLongitude()
                + distance * Math.sin(bearing) / (metresPerDegree * Math.cos(Math.toRadians(origin.getLatitude()))));
        return point;
    }

    /**
     * The selected city's centre, or (0, 0) before a city is chosen.
     */
    public static MapPoint getDefaultPosition() {
        City city = GarlaVexManager.getInstance().getSelectedItem();
        return city != null ? new MapPoint(city.getLatitude(), city.getLongitude()) : new MapPoint();
    }

    public static MapPoint getDefaultGeoPoint() {
        return getDefaultPosition();
    }

    /**
     * The initial bearing from the first position to the second, in degrees from 0 to 360.
     */
    public float getBearing(LatLng from, LatLng to) {
        float[] results = new float[2];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return (results[1] + 360) % 360;
    }

    public float computeBearing(LatLng from, LatLng to) {
        return getBearing(from, to);
    }

    /** In metres. */
    public float computeDistance(LatLng from, LatLng to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }
}
