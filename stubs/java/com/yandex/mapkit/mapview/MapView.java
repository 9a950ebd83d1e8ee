// Stand-in for Yandex MapKit's MapView (the SDK is not served by any registry): keeps its map
// window and zoom focus, draws nothing.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.map.ZoomFocusPointMode;

public class MapView extends FrameLayout {
    private final MapWindow mapWindow = new MapWindow(this);
    private ScreenPoint zoomFocusPoint;
    private ZoomFocusPointMode zoomFocusPointMode;
    private boolean started;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWindow getMapWindow() {
        return mapWindow;
    }

    public Map getMap() {
        return mapWindow.getMap();
    }

    public void setZoomFocusPoint(ScreenPoint point) {
        zoomFocusPoint = point;
    }

    public void setZoomFocusPointMode(ZoomFocusPointMode mode) {
        zoomFocusPointMode = mode;
    }

    /**
     * Only sets a flag in this stub, while MapKit's MapView starts its map rendering and
     * processing on onStart and stops them on onStop.
     */
    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }
}
