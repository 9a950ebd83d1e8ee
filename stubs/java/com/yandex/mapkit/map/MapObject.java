// Stand-in for Yandex MapKit's MapObject (the SDK is not served by any registry): an object is
// valid until it is removed from its collection.
package com.yandex.mapkit.map;

public abstract class MapObject {
    boolean valid = true;

    public boolean isValid() {
        return valid;
    }
}
