// Stand-in for Yandex MapKit's PolylineMapObject (the SDK is not served by any registry): keeps its
// line and stroke; draws nothing.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;

public class PolylineMapObject extends MapObject {
    private final Polyline geometry;
    private int strokeColor;
    private float strokeWidth = 5f;

    PolylineMapObject(Polyline geometry) {
        this.geometry = geometry;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
