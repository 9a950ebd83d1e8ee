// Stand-in for Yandex MapKit's MapObjectTapListener (the SDK is not served by any registry).
package com.yandex.mapkit.map;

public interface MapObjectTapListener {
    boolean onMapObjectTap(MapObject mapObject, com.yandex.mapkit.geometry.Point point);
}
