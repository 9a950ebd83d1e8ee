package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.PinView;

import screen.ScreenUtils;

/**
 * Static view animations and size helpers. Durations are in ms, sizes in px.
 */
public class AnimationUtils {

    public enum AnimatedProperty {
        ALPHA,
        HEIGHT,
        WIDTH,
        MARGIN_BOTTOM;

        /**
         * Alpha takes the value as is; the sizes and the margin are rounded to whole pixels and
         * written to the view's layout params.
         */
        void apply(View view, float value) {
            if (this == ALPHA) {
                view.setAlpha(value);
                return;
            }
            ViewGroup.LayoutParams params = view.getLayoutParams();
            int pixels = Math.round(value);
            if (this == HEIGHT) {
                params.height = pixels;
            } else if (this == WIDTH) {
                params.width = pixels;
            } else {
                ((ViewGroup.MarginLayoutParams) params).bottomMargin = pixels;
            }
            view.setLayoutParams(params);
        }
    }

    private static final int SHORT_DURATION = 150;
    private static final int DEFAULT_DURATION = 200;

    private AnimationUtils() {
    }

    public static AnimationCallbacks createAnimation(View view, AnimatedProperty property, int from, int to, int duration) {
        return new AnimationCallbacks(view, property, from, to, duration);
    }

    public static AnimationCallbacks animateProperty(View view, AnimatedProperty property, int from, int to, int duration) {
        return createAnimation(view, property, from, to, duration);
    }

    // region Sizes

    /**
     * Measures the view at its laid-out width (the screen width before layout) with no height
     * limit, so it also works for views that are not attached yet.
     */
    public static int getViewHeight(View view) {
        int width = view.getWidth() > 0 ? view.getWidth() : ScreenUtils.getScreenWidth();
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    public static int measureHeight(View view) {
        return getViewHeight(view);
    }

    public static int measureWidth(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }

    /**
     * The measured height plus the top and bottom margins.
     */
    public static int getFullHeight(View view) {
        int height = getViewHeight(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            height += margins.topMargin + margins.bottomMargin;
        }
        return height;
    }

    /**
     * Where the free space after the content starts: the right edge of the last child, or 0 for
     * an empty view.
     */
    public static int getStartX(View view) {
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            ViewGroup group = (ViewGroup) view;
            return group.getChildAt(group.getChildCount() - 1).getRight();
        }
        return 0;
    }

    public static int getBottomOffset() {
        return (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.standard_map_padding);
    }

    public static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void setViewWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    /**
     * Sets the height; a view without layout params yet (still in its constructor) gets new ones
     * of full width.
     */
    public static void resizeView(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        } else {
            setHeight(view, height);
        }
    }

    public static void resetHeight(View view) {
        setHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static void resetLayout(View view) {
        resetHeight(view);
        view.requestLayout();
    }

    /**
     * Collapses the view to zero height, ready to be opened by a drag or an animation.
     */
    public static void prepare(View view) {
        setHeight(view, 0);
    }

    public static void resetTranslation(View view) {
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

    // endregion

    // region Animations

    /**
     * Animates the layout height from the current height to the target.
     */
    public static void animateHeight(View view, int targetHeight) {
        createAnimation(view, AnimatedProperty.HEIGHT, view.getHeight(), targetHeight, SHORT_DURATION).start();
    }

    /**
     * Sets the view's height; with animate the root animates the layout change.
     */
    public static void animateHeight(ViewGroup root, View view, int height, boolean animate) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root);
        }
        setHeight(view, height);
    }

    public static void animateChanges(ViewGroup container) {
        TransitionManager.beginDelayedTransition(container);
    }

    public static void animateContainer(ViewGroup container) {
        animateChanges(container);
    }

    public static void animateAlpha(View view, float alpha) {
        view.animate().alpha(alpha).setDuration(SHORT_DURATION).start();
    }

    public static void show(View view) {
        animateAlpha(view, 1f);
    }

    public static void hide(View view) {
        animateAlpha(view, 0f);
    }

    public static void fadeIn(View view) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        animateAlpha(view, 1f);
    }

    public static void fadeOut(View view) {
        view.animate().alpha(0f).setDuration(SHORT_DURATION)
                .withEndAction(() -> view.setVisibility(View.GONE)).start();
    }

    public static void animateIn(View view) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(DEFAULT_DURATION).start();
    }

    public static void animateBounce(View view) {
        ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.1f, 1f).setDuration(DEFAULT_DURATION).start();
        ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.1f, 1f).setDuration(DEFAULT_DURATION).start();
    }

    /**
     * Shakes the view sideways, first by offset px, then back and forth with smaller swings.
     */
    public static void shake(View view, int offset) {
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, offset, -offset, offset / 2f, -offset / 2f, 0f)
                .setDuration(300)
                .start();
    }

    public static void cancelAnimation(View view) {
        view.animate().cancel();
        view.clearAnimation();
    }

    public static void cancelAnimations(View view) {
        cancelAnimation(view);
    }

    public static void animateBackgroundColor(View view, int fromColor, int toColor) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(SHORT_DURATION);
        animator.addUpdateListener(animation -> view.setBackgroundColor((int) animation.getAnimatedValue()));
        animator.start();
    }

    public static void animateBackground(View view, int fromColor, int toColor) {
        animateBackgroundColor(view, fromColor, toColor);
    }

    public static void animateTextColor(TextView view, int fromColor, int toColor) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(SHORT_DURATION);
        animator.addUpdateListener(animation -> view.setTextColor((int) animation.getAnimatedValue()));
        animator.start();
    }

    /**
     * Fades the address texts, progress and edit icon out while the pin background and root
     * narrow from fromWidth to toWidth; then hides them and restores their alpha.
     */
    public static void animateHideAddress(View background, View title, View subtitle, View progress, View editIcon,
                                          View root, int fromWidth, int toWidth, PinView.AnimationCallback callback) {
        View[] contents = {title, subtitle, progress, editIcon};
        for (View view : contents) {
            view.animate().alpha(0f).setDuration(SHORT_DURATION).start();
        }
        AnimationCallbacks rootAnimation = createAnimation(root, AnimatedProperty.WIDTH, fromWidth, toWidth, DEFAULT_DURATION);
        rootAnimation.setOnEndListener(() -> {
            for (View view : contents) {
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            }
            background.setVisibility(View.GONE);
            if (callback != null) {
                callback.onFinished();
            }
        });
        createAnimation(background, AnimatedProperty.WIDTH, fromWidth, toWidth, DEFAULT_DURATION).start();
        rootAnimation.start();
    }

    /**
     * Widens the pin background and root from fromWidth to toWidth, then fades the texts in.
     */
    public static void animateShowAddress(View background, View title, View subtitle, View root,
                                          int fromWidth, int toWidth, PinView.AnimationCallback callback) {
        title.setAlpha(0f);
        subtitle.setAlpha(0f);
        AnimationCallbacks rootAnimation = createAnimation(root, AnimatedProperty.WIDTH, fromWidth, toWidth, DEFAULT_DURATION);
        rootAnimation.setOnEndListener(() -> {
            animateAlpha(title, 1f);
            animateAlpha(subtitle, 1f);
            if (callback != null) {
                callback.onFinished();
            }
        });
        createAnimation(background, AnimatedProperty.WIDTH, fromWidth, toWidth, DEFAULT_DURATION).start();
        rootAnimation.start();
    }

    // endregion

    // region Placeholders

    /**
     * Gives the text view a rounded bar as background, the loading placeholder for a text line.
     */
    public static GradientDrawable getTextPlaceholder(TextView view) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(view.getResources().getDimension(R.dimen.smallest_margin));
        view.setBackground(drawable);
        return drawable;
    }

    public static GradientDrawable toPlaceholder(TextView view) {
        return getTextPlaceholder(view);
    }

    /**
     * Shows a circle in the image view, the loading placeholder for a photo.
     */
    public static GradientDrawable getImagePlaceholder(ImageView view) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        view.setImageDrawable(drawable);
        return drawable;
    }

    public static void applyPlaceholderColor(Context context, GradientDrawable placeholder, int colorRes) {
        placeholder.setColor(ContextCompat.getColor(context, colorRes));
    }

    public static void tintPlaceholder(Context context, GradientDrawable placeholder, int colorRes) {
        applyPlaceholderColor(context, placeholder, colorRes);
    }

    // endregion
}
