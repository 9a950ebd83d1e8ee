// Stand-in for Yandex MapKit's CameraUpdateReason (the SDK is not served by any registry).
package com.yandex.mapkit.map;

public enum CameraUpdateReason { GESTURES, APPLICATION }
