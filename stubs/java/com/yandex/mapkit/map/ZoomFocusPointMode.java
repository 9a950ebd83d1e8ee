// Stand-in for Yandex MapKit's ZoomFocusPointMode (the SDK is not served by any registry).
package com.yandex.mapkit.map;

public enum ZoomFocusPointMode { AFFECTS_ALL_GESTURES }
