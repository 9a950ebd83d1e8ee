// Stand-in for Yandex MapKit's MapKitFactory (the SDK is not served by any registry): keeps the
// API key and whether MapKit is started; loads nothing.
package com.yandex.mapkit;

import android.content.Context;

public class MapKitFactory {
    private static final MapKitFactory instance = new MapKitFactory();
    private static String apiKey;

    private boolean started;

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static void initialize(Context context) {
    }

    public static MapKitFactory getInstance() {
        return instance;
    }

    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }
}
