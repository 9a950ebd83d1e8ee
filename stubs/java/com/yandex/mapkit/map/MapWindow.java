// Stand-in for Yandex MapKit's MapWindow (the SDK is not served by any registry): projects
// Web-Mercator style between the view and the map's camera, the target at the view's centre.
package com.yandex.mapkit.map;

import android.view.View;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;

public class MapWindow {
    private final View view;
    private final Map map;

    public MapWindow(View view) {
        this.view = view;
        this.map = new Map(this);
    }

    public Map getMap() {
        return map;
    }

    /** Null before the view has a size. */
    public ScreenPoint worldToScreen(Point point) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        CameraPosition camera = map.getCameraPosition();
        double scale = worldSize(camera.getZoom());
        return new ScreenPoint(
                (float) ((x(point) - x(camera.getTarget())) * scale + view.getWidth() / 2f),
                (float) ((y(point) - y(camera.getTarget())) * scale + view.getHeight() / 2f));
    }

    /** Null before the view has a size, and for points off the map. */
    public Point screenToWorld(ScreenPoint screenPoint) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        CameraPosition camera = map.getCameraPosition();
        double scale = worldSize(camera.getZoom());
        double y = y(camera.getTarget()) + (screenPoint.getY() - view.getHeight() / 2f) / scale;
        if (y < 0 || y > 1) {
            return null;
        }
        return point(x(camera.getTarget()) + (screenPoint.getX() - view.getWidth() / 2f) / scale, y);
    }

    int getWidth() {
        return view.getWidth();
    }

    int getHeight() {
        return view.getHeight();
    }

    /** The world is 256 px across at zoom 0; x and y run from 0 to 1 across it. */
    static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    static double x(Point point) {
        return (point.getLongitude() + 180) / 360;
    }

    static double y(Point point) {
        double latitude = Math.toRadians(point.getLatitude());
        return (1 - Math.log(Math.tan(latitude) + 1 / Math.cos(latitude)) / Math.PI) / 2;
    }

    static Point point(double x, double y) {
        return new Point(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
