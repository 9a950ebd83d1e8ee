package ui;

import java.util.List;

import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;

/**
 * One step of an animation queue: animations that run together, and the callback to run once all
 * of them have ended. Null animations and a null callback are allowed and skipped.
 */
public class AnimationStep {
    private final List<AnimationCallbacks> animations;
    private final AnimationCallbacks.AnimationCallback callback;

    public AnimationStep(List<AnimationCallbacks> animations, AnimationCallbacks.AnimationCallback callback) {
        this.animations = animations;
        this.callback = callback;
    }

    public List<AnimationCallbacks> getAnimations() {
        return animations;
    }

    public AnimationCallbacks.AnimationCallback getCallback() {
        return callback;
    }
}
