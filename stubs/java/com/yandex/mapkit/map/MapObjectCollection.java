// Stand-in for Yandex MapKit's MapObjectCollection (the SDK is not served by any registry): keeps
// the objects added to it.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

public class MapObjectCollection extends MapObject {
    private final List<MapObject> objects = new ArrayList<>();

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider image) {
        return add(new PlacemarkMapObject(point, image));
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        return add(new PolylineMapObject(polyline));
    }

    public CircleMapObject addCircle(Circle circle, int strokeColor, float strokeWidth, int fillColor) {
        return add(new CircleMapObject(circle, strokeColor, strokeWidth, fillColor));
    }

    public void remove(MapObject mapObject) {
        objects.remove(mapObject);
        mapObject.valid = false;
    }

    public void clear() {
        for (MapObject mapObject : objects) {
            mapObject.valid = false;
        }
        objects.clear();
    }

    private <T extends MapObject> T add(T mapObject) {
        objects.add(mapObject);
        return mapObject;
    }
}
