/*
 * Static helpers that chain view animations for a layout switch, set a view's bottom margin, and
 * toggle visibility with a short fade. animateSwitchIn fades several views out and, when the first
 * fade ends, runs two width animations in parallel, calling the PinView callback when the second
 * one ends. animateSwitchOut fades two views in and then hands off to animateWidthThenNotify,
 * which does the same width-then-notify step. fadeVisibility and fadeVisibilityGone call onFinish
 * on each early return, or from the end listener when they animate.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import static ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.createAnimation;

import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty;
import ru.zenrenix.taxophone.view.view.PinView;

public class ViewAnimations {

    /**
     * The fade of toggleContainer is the trigger: when it ends, googleMap and mainPin animate from
     * fromWidth to toWidth, and the end of the mainPin width animation fires the listener. Two
     * fades are conditional, and the other two always run.
     */
    static void animateSwitchIn(
            View googleMap,
            View toggleContainer,
            View priceContainer,
            View preToggleContainer,
            View parkToggle,
            View mainPin,
            int fromWidth,
            int toWidth,
            PinView.AnimationCallback listener
    ) {
        AnimationCallbacks priceTextContainerFadeAnimation = createAnimation(
                toggleContainer,
                AnimatedProperty.ALPHA,
                1,
                0,
                200
        );

        AnimationCallbacks preOrderToggleFadeAnimation = createAnimation(
                priceContainer,
                AnimatedProperty.ALPHA,
                1,
                0,
                200
        );

        AnimationCallbacks priceTextFadeAnimation = createAnimation(
                preToggleContainer,
                AnimatedProperty.ALPHA,
                1,
                0,
                200
        );

        AnimationCallbacks orderButtonFadeAnimation = createAnimation(
                parkToggle,
                AnimatedProperty.ALPHA,
                1,
                0,
                200
        );

        AnimationCallbacks priceContainerWidthAnimation = createAnimation(
                googleMap,
                AnimatedProperty.WIDTH,
                fromWidth,
                toWidth,
                200
        );

        AnimationCallbacks toggleContainerWidthAnimation = createAnimation(
                mainPin,
                AnimatedProperty.WIDTH,
                fromWidth,
                toWidth,
                200
        );
        // Finish listeners are attached before any start, so no end can be missed.
        toggleContainerWidthAnimation.setOnFinishListener(() -> invokeOnEnd(listener));

        priceTextContainerFadeAnimation.setOnFinishListener(() ->
                startAnimators(priceContainerWidthAnimation, toggleContainerWidthAnimation)
        );

        // Only fade out views that are currently shown
        if (preToggleContainer.getVisibility() == View.VISIBLE && preToggleContainer.getAlpha() != 0f) {
            priceTextFadeAnimation.start();
        }

        if (parkToggle.getVisibility() == View.VISIBLE && parkToggle.getAlpha() != 0f) {
            orderButtonFadeAnimation.start();
        }

        // priceContainer and toggleContainer fade on every call, whatever their visibility.
        preOrderToggleFadeAnimation.start();
        priceTextContainerFadeAnimation.start();
    }

    /**
     * priceContainer and preOrderToggle fade in from 0 in parallel. Only the end of the
     * preOrderToggle fade starts the width step, and the listener fires after the toggleContainer
     * width animation ends.
     */
    static void animateSwitchOut(
            View googleMap,
            View priceContainer,
            View preOrderToggle,
            View toggleContainer,
            int fromWidth,
            int toWidth,
            PinView.AnimationCallback listener) {
        AnimationCallbacks fadeInPriceContainer = createAnimation(
                priceContainer,
                AnimatedProperty.ALPHA,
                0,
                1,
                200
        );

        AnimationCallbacks fadeInPreOrderToggle = createAnimation(
                preOrderToggle,
                AnimatedProperty.ALPHA,
                0,
                1,
                200
        );

        fadeInPriceContainer.start();
        fadeInPreOrderToggle.setOnFinishListener(() ->
                animateWidthThenNotify(googleMap, fromWidth, toWidth, toggleContainer, listener)
        );
        fadeInPreOrderToggle.start();
    }

    private static void invokeOnEnd(PinView.AnimationCallback listener) {
        if (listener != null)
            listener.onFinished();
    }

    /**
     * Starts the two animators back to back, in the order given.
     */
    private static void startAnimators(AnimationCallbacks animator1, AnimationCallbacks animator2) {
        animator1.start();
        animator2.start();
    }

    private static void invokeOnFinish(PinView.AnimationCallback listener) {
        if (listener != null)
            listener.onFinished();
    }

    private static void animateWidthThenNotify(View map, int fromWidth, int toWidth, View toggleContainer, PinView.AnimationCallback listener) {
        AnimationCallbacks mapWidthAnimation = createAnimation(
                map,
                AnimatedProperty.WIDTH,
                fromWidth,
                toWidth,
                200
        );
        AnimationCallbacks toggleContainerAnimationCreation = createAnimation(
                toggleContainer,
                AnimatedProperty.WIDTH,
                fromWidth,
                toWidth,
                200
        );

        toggleContainerAnimationCreation.setOnFinishListener(() -> invokeOnFinish(listener));

        mapWidthAnimation.start();
        toggleContainerAnimationCreation.start();
    }

    /**
     * Clears translationY so the margin alone sets the position, then applies the margin from a
     * dimension resource. The cast requires the view's layout params to be
     * ConstraintLayout.LayoutParams; other params throw ClassCastException.
     */
    public static void resetBottomMargin(View pinView) {
        pinView.setTranslationY(0f);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) pinView.getLayoutParams();
        lp.bottomMargin = (int) TaxophoneApplication.instance().getResources()
                .getDimension(R.dimen.pre_screen_switch_bottom_margin);
        pinView.setLayoutParams(lp);
        pinView.requestLayout();
    }

    /**
     * Same as resetBottomMargin, but with a caller-given margin in pixels.
     */
    public static void setBottomMargin(View pinView, int margin) {
        pinView.setTranslationY(0f);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) pinView.getLayoutParams();
        lp.bottomMargin = margin;
        pinView.setLayoutParams(lp);
        pinView.requestLayout();
    }

    /**
     * goneOrInvisible is the visibility applied when hiding, View.GONE or View.INVISIBLE. A null
     * view only reports finish.
     */
    public static void fadeVisibility(View view, boolean visible, int goneOrInvisible, AnimationCallbacks.AnimationCallback onFinish) {
        if (view == null) {
            if (onFinish != null)
                onFinish.onFinish();
            return;
        }
        // A show cancels any running animation on the view first, such as an earlier fade-out.
        if (visible)
            view.animate().cancel();
        if (visible && view.getVisibility() == View.VISIBLE) {
            if (onFinish != null)
                onFinish.onFinish();
            return;
        }
        // Hiding a view that is already hidden just applies the requested hidden state with no
        // fade.
        if (!visible && (view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE)) {
            view.setVisibility(goneOrInvisible);
            if (onFinish != null)
                onFinish.onFinish();
            return;
        }

        // The view must be VISIBLE for the fade to be seen. A fade-in starts from 0, a fade-out
        // from the view's current alpha.
        if (visible)
            view.setAlpha(0f);
        // The view must be VISIBLE for the fade to be seen.
        view.setVisibility(View.VISIBLE);

        view.animate()
                .alpha(visible ? 1f : 0f)
                .setDuration(100)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        // Alpha is restored to 1 after a fade-out too, so a later plain
                        // setVisibility(VISIBLE) shows the view opaque.
                        view.setVisibility(visible ? View.VISIBLE: goneOrInvisible);
                        view.setAlpha(1f);

                        if (onFinish != null)
                            onFinish.onFinish();
                    }
                });
    }

    /**
     * Behaves as fadeVisibility with View.GONE as the hidden state, in every branch.
     */
    public static void fadeVisibilityGone(View view, boolean visible, AnimationCallbacks.AnimationCallback onFinish) {
        if (view == null) {
            if (onFinish != null)
                onFinish.onFinish();
            return;
        }
        if (visible)
            view.animate().cancel();
        if (visible && view.getVisibility() == View.VISIBLE) {
            if (onFinish != null)
                onFinish.onFinish();
            return;
        }
        if (!visible && (view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE)) {
            view.setVisibility(View.GONE);
            if (onFinish != null)
                onFinish.onFinish();
            return;
        }

        if (visible)
            view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);

        // The fade lasts 100, and the end listener sets the final visibility, restores alpha 1 and
        // then calls onFinish.
        view.animate()
                .alpha(visible ? 1f : 0f)
                .setDuration(100)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        view.setVisibility(visible ? View.VISIBLE: View.GONE);
                        view.setAlpha(1f);

                        if (onFinish != null)
                            onFinish.onFinish();
                    }
                });
    }
}
