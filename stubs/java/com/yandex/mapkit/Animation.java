// Stand-in for Yandex MapKit's Animation (the SDK is not served by any registry): moves of the
// stand-in map finish at once, so the animation is only kept.
package com.yandex.mapkit;

public class Animation {
    public enum Type { SMOOTH, LINEAR }

    private final Type type;
    private final float duration;

    public Animation(Type type, float duration) {
        this.type = type;
        this.duration = duration;
    }
}
