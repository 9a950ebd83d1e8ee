// Stand-in for Yandex MapKit's Map (the SDK is not served by any registry): keeps the camera
// position, gesture switches, layers and camera listeners. Moves finish at once; listeners and
// callbacks hear of them on the main thread.
package com.yandex.mapkit.map;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class Map {
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private static final float MIN_ZOOM = 0f;
    private static final float MAX_ZOOM = 21f;

    private final MapWindow window;
    private final SublayerManager sublayerManager = new SublayerManager();
    private final List<MapObjectCollection> layers = new ArrayList<>();
    private final List<CameraListener> cameraListeners = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), MIN_ZOOM, 0, 0);
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;

    Map(MapWindow window) {
        this.window = window;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public float getMinZoom() {
        return MIN_ZOOM;
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    public void move(CameraPosition position) {
        move(position, null, null);
    }

    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.getZoom()));
        cameraPosition = new CameraPosition(position.getTarget(), zoom, position.getAzimuth(), position.getTilt());
        CameraPosition moved = cameraPosition;
        // Listeners hear of each move only once, after it has ended, with finished true; the
        // MapKit SDK reports an animated move in several steps, with finished false until the
        // last.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (CameraListener listener : new ArrayList<>(cameraListeners)) {
                listener.onCameraPositionChanged(this, moved, CameraUpdateReason.APPLICATION, true);
            }
            if (callback != null) {
                callback.onMoveFinished(true);
            }
        });
    }

    /** The position that shows the whole box, centred; the current zoom before the view has a size. */
    public CameraPosition cameraPosition(BoundingBox box) {
        double west = MapWindow.x(box.getSouthWest());
        double east = MapWindow.x(box.getNorthEast());
        double north = MapWindow.y(box.getNorthEast());
        double south = MapWindow.y(box.getSouthWest());
        float zoom = cameraPosition.getZoom();
        if (window.getWidth() > 0 && window.getHeight() > 0) {
            double fit = Math.min(window.getWidth() / ((east - west) * 256), window.getHeight() / ((south - north) * 256));
            zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(fit) / Math.log(2)));
        }
        Point centre = MapWindow.point((west + east) / 2, (north + south) / 2);
        return new CameraPosition(centre, zoom, cameraPosition.getAzimuth(), cameraPosition.getTilt());
    }

    public void addCameraListener(CameraListener listener) {
        cameraListeners.add(listener);
    }

    public void removeCameraListener(CameraListener listener) {
        cameraListeners.remove(listener);
    }

    public SublayerManager getSublayerManager() {
        return sublayerManager;
    }

    public MapObjectCollection addMapObjectLayer(String layerId) {
        MapObjectCollection layer = new MapObjectCollection();
        layers.add(layer);
        return layer;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }
}
