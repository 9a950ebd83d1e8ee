/*
 * Wraps a ValueAnimator that drives one AnimatedProperty of a view. The constructor adds an update
 * listener that writes each value through property.apply, plus a listener whose cancel flag keeps
 * the end callback from firing after cancel. start clears that flag, so an animation cancelled
 * once can run again and report its end. setOnEndListener, setOnFinishListener and setOnEnd all
 * write the same single callback slot, so the last one called wins.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * One property animation of one view, from a start to an end value over a duration in ms. The
 * end callback runs when the animation ends on its own, not when it is cancelled.
 */
public class AnimationCallbacks {

    public interface AnimationCallback {
        void onFinish();
    }

    private final ValueAnimator animator;
    private AnimationCallback endCallback;
    private boolean cancelled;

    public AnimationCallbacks(View view, AnimationUtils.AnimatedProperty property, int from, int to, int duration) {
        // from and to are ints but are animated as floats. HEIGHT and WIDTH therefore receive
        // fractional steps, which apply rounds to whole pixels.
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        // Runs on every frame with the current animated value.
        animator.addUpdateListener(animation -> property.apply(view, (float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // ValueAnimator calls onAnimationEnd right after onAnimationCancel, so this flag
                // is what tells the two cases apart in onAnimationEnd.
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && endCallback != null) {
                    endCallback.onFinish();
                }
            }
        });
    }

    public void start() {
        // Reset before starting, so an earlier cancel does not suppress this run's end callback.
        cancelled = false;
        animator.start();
    }

    public void cancel() {
        // Only stops the animation. The view keeps whatever value was last applied.
        animator.cancel();
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void setOnEndListener(AnimationCallback callback) {
        // Null removes the callback. It is read only when the animation ends, so it can also be
        // set after start.
        endCallback = callback;
    }

    public void setOnFinishListener(AnimationCallback callback) {
        endCallback = callback;
    }

    public void setOnEnd(AnimationCallback callback) {
        endCallback = callback;
    }
}
