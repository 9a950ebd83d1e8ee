// Stand-in for Yandex MapKit's geometry Circle (the SDK is not served by any registry).
package com.yandex.mapkit.geometry;

public class Circle {
    private final Point center;
    private final float radius;

    public Circle(Point center, float radius) {
        this.center = center;
        this.radius = radius;
    }
}
