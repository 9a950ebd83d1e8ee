// Stand-in for Yandex MapKit's SublayerFeatureType (the SDK is not served by any registry).
package com.yandex.mapkit.map;

public enum SublayerFeatureType { GROUND, PLACEMARKS }
