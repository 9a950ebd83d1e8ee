/*
 * Drives a bottom sheet's height, its slide on and off screen and a dim overlay, either through
 * fixed animations or by following a finger drag. Each public method takes an AnimationOrderState
 * that bundles the root, sheet, dim, content, bottom and corner views plus mode flags, and reports
 * through an optional callback. A drag goes through onTouch: ACTION_DOWN records the start Y and
 * computes maxHeight, ACTION_MOVE resizes the sheet by the finger delta and fades the overlay, and
 * ACTION_UP picks a finish action and snaps the sheet open or closed. The drag state (lastY,
 * moveDirection, isDragging, finishAction, minTop, maxHeight) lives in the base class and persists
 * between those calls, so touch events for two sheets on one instance would mix it.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import static ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.createAnimation;
import static ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.setHeight;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty;
import animation.AnimationOrderState;
import drag.DragListener;
import screen.ScreenUtils;
import logging.ErrorLogger;

public class BottomSheetDragAnimator extends BaseDragAnimator {

    public enum AnchorPosition {
        TOP,
        BOTTOM,
        NONE;
    }

    /**
     * Read once from the application so dimensions can be resolved without a Context parameter on
     * every call.
     */
    private final Resources resources;
    /**
     * Starts as NONE and changes only through setAnchorPosition.
     */
    private AnchorPosition anchorPosition = AnchorPosition.NONE;

    public BottomSheetDragAnimator() {
        this.resources = TaxophoneApplication.getApplication().getResources();
    }

    /**
     * Jumps to the peek state with no animation and calls the listener synchronously. Returns
     * silently, without calling the listener, if any required view is missing.
     */
    public void showToPeek(AnimationOrderState state, AnimationCallbacks.AnimationCallback listener) {
        if (!hasRequiredViews(state)) {
            return;
        }

        // The sheet fills the space between the minTop offset and the bottom view, e.g. a root of
        // 1920, minTop 300 and a bottom view of 200 give 1420.
        int targetHeight = state.rootView.getMeasuredHeight() - minTop - state.bottomView.getMeasuredHeight();

        setHeight(state.sheetView, targetHeight);
        state.dimView.setVisibility(View.VISIBLE);
        state.dimView.setAlpha(1.0f);

        if (listener != null) {
            listener.onFinish();
        }
    }

    /**
     * Runs three 200-long animations in parallel: the corner view fades in while its height
     * shrinks from the corner radius to 0, and the sheet grows by that radius. For example, a
     * radius of 24 and a sheet of 800 give 824. There is no required-view check, so cornerView and
     * sheetView must be set.
     */
    public void animateExpand(AnimationOrderState animationOrderState, AnimationCallbacks.AnimationCallback listener) {
        int radius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

        AnimationCallbacks contentAnimation = createAnimation(animationOrderState.cornerView, AnimatedProperty.ALPHA, 0, 1, 200);
        AnimationCallbacks cornerRadiusAnimation = createAnimation(animationOrderState.cornerView, AnimatedProperty.HEIGHT, radius, 0, 200);
        AnimationCallbacks sheetAnimation = createAnimation(animationOrderState.sheetView, AnimatedProperty.HEIGHT, animationOrderState.sheetView.getHeight(), animationOrderState.sheetView.getHeight() + radius, 200);

        // Only the sheet animation carries the listener; the three start back to back with the
        // same duration, so it fires at about the point the others end.
        if (listener != null) {
            sheetAnimation.setOnFinishListener(listener);
        }

        contentAnimation.start();
        cornerRadiusAnimation.start();
        sheetAnimation.start();
    }

    /**
     * Reverse of animateExpand: the corner height grows from 0 to the radius and the sheet shrinks
     * by the radius, unless keepHeight holds.
     */
    public void animateCollapse(AnimationOrderState animationOrderState, AnimationCallbacks.AnimationCallback listener) {
        int radius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
        // Alpha is zeroed before the view becomes VISIBLE so it does not show at full opacity
        // before the fade starts.
        animationOrderState.cornerView.setAlpha(0f);
        animationOrderState.cornerView.setVisibility(View.VISIBLE);

        AnimationCallbacks contentAnimation = createAnimation(animationOrderState.cornerView, AnimatedProperty.ALPHA, 0, 1, 200);
        AnimationCallbacks cornerRadiusAnimation = createAnimation(animationOrderState.cornerView, AnimatedProperty.HEIGHT, 0, radius, 200);
        // With a sheet of 824 and a radius of 24 the target is 800; with keepHeight it stays 824,
        // so the sheet animation changes nothing but still fires the listener after its duration.
        int targetHeight = animationOrderState.keepHeight
                ? animationOrderState.sheetView.getHeight()
                : animationOrderState.sheetView.getHeight() - radius;
        AnimationCallbacks sheetAnimation = createAnimation(animationOrderState.sheetView, AnimatedProperty.HEIGHT, animationOrderState.sheetView.getHeight(), targetHeight, 200);

        if (listener != null) {
            sheetAnimation.setOnFinishListener(listener);
        }

        contentAnimation.start();
        cornerRadiusAnimation.start();
        sheetAnimation.start();
    }

    /**
     * Pushes the sheet and the bottom view off the bottom by animating their bottom margins from 0
     * to minus the screen height, while the overlay fades from 1 to 0. AccelerateInterpolator
     * makes the motion start slowly and speed up.
     */
    public void animateSlideOut(AnimationOrderState animationOrderState, AnimationCallbacks.AnimationCallback listener) {
        AnimationCallbacks parentSlideAnimation = createAnimation(animationOrderState.sheetView, AnimatedProperty.MARGIN_BOTTOM, 0, -ScreenUtils.getScreenHeight(), 200);
        parentSlideAnimation.setInterpolator(new AccelerateInterpolator());

        AnimationCallbacks sheetSlideAnimation = createAnimation(animationOrderState.bottomView, AnimatedProperty.MARGIN_BOTTOM, 0, -ScreenUtils.getScreenHeight(), 200);
        sheetSlideAnimation.setInterpolator(new AccelerateInterpolator());

        // The overlay is forced visible and opaque so the fade always starts from a full overlay,
        // even if it was hidden before.
        if (animationOrderState.dimView.getAlpha() != 1f) {
            animationOrderState.dimView.setAlpha(1f);
        }

        if (animationOrderState.dimView.getVisibility() != View.VISIBLE) {
            animationOrderState.dimView.setVisibility(View.VISIBLE);
        }

        AnimationCallbacks sheetFadeAnimation = createAnimation(animationOrderState.dimView, AnimatedProperty.ALPHA, 1, 0, 200);
        // The caller's listener runs only after the overlay fade ends, through resetAfterHide.
        sheetFadeAnimation.setOnFinishListener(() -> resetAfterHide(animationOrderState, listener));
        sheetFadeAnimation.setInterpolator(new AccelerateInterpolator());

        parentSlideAnimation.start();
        sheetSlideAnimation.start();
        sheetFadeAnimation.start();
    }

    /**
     * Hides the overlay and then restores its alpha to 1, so a later show that only changes
     * visibility displays it opaque.
     */
    private static void resetAfterHide(AnimationOrderState animationOrderState, AnimationCallbacks.AnimationCallback listener) {
        animationOrderState.dimView.setVisibility(View.GONE);
        animationOrderState.dimView.setAlpha(1f);

        if (listener != null) {
            listener.onFinish();
        }
    }

    /**
     * Mirror of animateSlideOut: the margins start at minus the screen height, so both views begin
     * off screen and slide up to 0 while the overlay fades in.
     */
    public void animateSlideIn(AnimationOrderState animationOrderState, AnimationCallbacks.AnimationCallback listener) {
        AnimationCallbacks parentSlideAnimation = createAnimation(animationOrderState.sheetView, AnimatedProperty.MARGIN_BOTTOM, -ScreenUtils.getScreenHeight(), 0, 200);
        parentSlideAnimation.setInterpolator(new AccelerateInterpolator());

        AnimationCallbacks sheetSlideAnimation = createAnimation(animationOrderState.bottomView, AnimatedProperty.MARGIN_BOTTOM, -ScreenUtils.getScreenHeight(), 0, 200);
        sheetSlideAnimation.setInterpolator(new AccelerateInterpolator());

        // The overlay starts transparent but visible so the fade from 0 to 1 can be seen.
        if (animationOrderState.dimView.getAlpha() != 0f) {
            animationOrderState.dimView.setAlpha(0f);
        }

        if (animationOrderState.dimView.getVisibility() != View.VISIBLE) {
            animationOrderState.dimView.setVisibility(View.VISIBLE);
        }

        AnimationCallbacks sheetFadeAnimation = createAnimation(animationOrderState.dimView, AnimatedProperty.ALPHA, 0, 1, 200);
        sheetFadeAnimation.setInterpolator(new AccelerateInterpolator());
        if (listener != null) {
            sheetFadeAnimation.setOnFinishListener(listener);
        }

        parentSlideAnimation.start();
        sheetSlideAnimation.start();
        sheetFadeAnimation.start();
    }

    /**
     * Snaps the sheet to a collapsed height with no animation: the item height in item or state
     * mode, otherwise the info text height. The overlay is hidden, but its alpha is left
     * unchanged.
     */
    public void hideToItemHeight(AnimationOrderState animationOrderState, AnimationCallbacks.AnimationCallback listener) {
        if (!hasRequiredViews(animationOrderState)) {
            return;
        }
        int targetHeight;
        if (animationOrderState.isItemMode || animationOrderState.isStateMode) {
            targetHeight = animationOrderState.contentView.getItemHeight();
        } else {
            targetHeight = animationOrderState.contentView.getInfoTextHeight();
        }

        setHeight(animationOrderState.sheetView, targetHeight);
        animationOrderState.dimView.setVisibility(View.GONE);
        if (listener != null) {
            listener.onFinish();
        }
    }

    public void setAnchorPosition(AnchorPosition position) {
        this.anchorPosition = position;
    }

    public AnchorPosition getAnchorPosition() {
        return anchorPosition;
    }

    /**
     * Like hideToItemHeight, but always collapses to the info text height.
     */
    public void hideToInfoHeight(AnimationOrderState animationOrderState, AnimationCallbacks.AnimationCallback listener) {
        if (!hasRequiredViews(animationOrderState)) {
            return;
        }

        int targetHeight = animationOrderState.contentView.getInfoTextHeight();
        setHeight(animationOrderState.sheetView, targetHeight);

        animationOrderState.dimView.setVisibility(View.GONE);

        if (listener != null) {
            listener.onFinish();
        }
    }

    /**
     * Decides from the sheet top where to snap on release. With maxHeight 1400 and minTop 200 the
     * range is 1200: a downward drag released with the top at 400 (below 420) snaps back up, and
     * at 500 it collapses. An upward drag collapses only if the top is still below 1020.
     */
    protected void computeFinishAction(View sheet) {
        int top = sheet.getTop();
        int dragRange = maxHeight - minTop;

        if (moveDirection == MoveDirection.MOVE_DOWN) {
            if (top < dragRange * 0.35) {
                finishAction = FinishAction.MOVE_UP;
            } else {
                finishAction = FinishAction.MOVE_DOWN;
            }
        } else if (moveDirection == MoveDirection.MOVE_UP) {
            if (top > dragRange * 0.85) {
                finishAction = FinishAction.MOVE_DOWN;
            } else {
                finishAction = FinishAction.MOVE_UP;
            }
        } else {
            // A release with no recorded direction gives UNKNOWN, for which finishDrag runs no
            // animation and calls no listener.
            finishAction = FinishAction.UNKNOWN;
        }
    }

    /**
     * Does nothing unless the motion event and all required views are present.
     */
    public void onTouch(AnimationOrderState animationOrderState, DragListener listener) {
        if (!hasRequiredViewsWithTouch(animationOrderState)) {
            return;
        }
        int currentY;
        int currentYP;

        switch (animationOrderState.motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // maxHeight is computed once per gesture, at ACTION_DOWN, so it stays fixed for
                // every move and for the release.
                maxHeight = computeTargetHeight(animationOrderState);
                currentY = (int) animationOrderState.motionEvent.getRawY();
                currentYP = currentY;
                // lastY is the reference point that each move's delta is measured from.
                lastY = currentYP;
                break;

            case MotionEvent.ACTION_MOVE:
                // onDragStarted fires on the first move only, because isDragging stays set until
                // ACTION_UP.
                invokeDragStart(listener);

                // The direction must be updated before onDragMove, because isDraggingUp,
                // isDraggingDown and updateAlpha all read moveDirection.
                updateMoveDirection(animationOrderState.motionEvent);

                onDragMove(animationOrderState, listener);
                break;

            case MotionEvent.ACTION_UP:
                // The finish action is taken from the sheet's current top before the drag state
                // below is reset.
                computeFinishAction(animationOrderState.sheetView);
                finishDrag(animationOrderState, listener);

                // A lastY of -1 makes onDragMove ignore moves until the next ACTION_DOWN sets it
                // again.
                currentYP = -1;
                lastY = currentYP;
                isDragging = false;
                moveDirection = MoveDirection.NONE;
                break;

        }
    }

    private static void invokeOpenListener(DragListener listener) {
        if (listener != null) {
            listener.onExpanded();
        }
    }

    private void invokeDragStart(DragListener listener) {
        if (!isDragging) {
            isDragging = true;
            if (listener != null) {
                listener.onDragStarted();
            }
        }
    }

    /**
     * Called when a move would put the sheet top at or above minTop; it reports onExpanded.
     */
    private void invokeDragEnd(DragListener listener) {
        if (listener != null) {
            listener.onExpanded();
        }
    }

    /**
     * lastY is moved to the current Y after resizing, so each delta is incremental. For example, a
     * move from 900 to 880 adds 20, and a next move to 870 adds 10 more.
     */
    private void updateDrag(AnimationOrderState animationOrderState) {
        updateHeight(animationOrderState);
        updateAlpha(animationOrderState);

        int currentYF = (int) animationOrderState.motionEvent.getRawY();
        lastY = currentYF;
    }

    /**
     * fraction is minTop divided by the sheet top, e.g. minTop 200 and a top of 400 give 0.5, and
     * a top at minTop gives 1. The clamp keeps alpha in [0, 1]; a top of 0 with a positive minTop
     * gives positive infinity, which the clamp turns into 1.
     */
    private void updateAlpha(AnimationOrderState animationOrderState) {
        float fraction = (float) minTop / animationOrderState.sheetView.getTop();
        float alpha = Math.min(Math.max(fraction, 0f), 1f);
        float alphaInverted = 1f - alpha;

        // fadingView first receives alpha1, but when the direction is UP or DOWN the targetAlpha
        // below replaces it, so alpha1 stays only when there is no direction.
        float alpha1 = (moveDirection == MoveDirection.MOVE_UP || moveDirection == MoveDirection.MOVE_DOWN) ? alphaInverted : fraction;

        alpha1 = computeAlpha(alpha1);

        // The overlay grows more opaque as the sheet top nears minTop.
        animationOrderState.dimView.setAlpha(alpha);
        if (animationOrderState.dimView.getVisibility() != View.VISIBLE) {
            animationOrderState.dimView.setVisibility(View.VISIBLE);
        }

        if (animationOrderState.fadingView != null) {
            if (animationOrderState.fadingView.getVisibility() != View.VISIBLE) {
                animationOrderState.fadingView.setVisibility(View.VISIBLE);
            }
            animationOrderState.fadingView.setAlpha(alpha1);

            if (animationOrderState.fadingView != null) {
                float targetAlpha = 1f;
                // With alpha 0.5 an upward move gives 0.5 × 0.45 = 0.225, and a downward move
                // gives 0.5 / 0.85 ≈ 0.588.
                if (moveDirection == MoveDirection.MOVE_UP) {
                    targetAlpha = Math.min(Math.max(alphaInverted * 0.45f, 0f), 1f);
                } else if (moveDirection == MoveDirection.MOVE_DOWN) {
                    targetAlpha = Math.min(Math.max(alpha / 0.85f, 0f), 1f);
                } else {
                    // With no direction the method ends here, leaving alpha1 on the fading view.
                    return;
                }
                animationOrderState.fadingView.setAlpha(targetAlpha);
            }
        }
    }

    /**
     * Moving the finger up lowers rawY, so delta is positive and the sheet grows, e.g. a base of
     * 800 with lastY 900 and a current Y of 870 becomes 830. The base is the larger of the
     * measured and laid-out heights, since a height just requested may not be laid out yet. The
     * result is clamped at 0.
     */
    private void updateHeight(AnimationOrderState animationOrderState) {
        int currentY = (int) animationOrderState.motionEvent.getRawY();
        int delta = lastY - currentY;

        int baseHeight = Math.max(animationOrderState.sheetView.getMeasuredHeight(), animationOrderState.sheetView.getHeight());

        int newHeight = Math.max(baseHeight + delta, 0);

        ViewGroup.LayoutParams layoutParams = animationOrderState.sheetView.getLayoutParams();
        layoutParams.height = newHeight;
        animationOrderState.sheetView.setLayoutParams(layoutParams);
        animationOrderState.sheetView.requestLayout();
    }

    /**
     * Ignored while lastY is -1. When a move would pass the top or bottom limit, the sheet is not
     * resized and only the matching listener fires, so the sheet never moves past either limit
     * while dragging.
     */
    private void onDragMove(AnimationOrderState animationOrderState, DragListener listener) {
        if (lastY != -1) {
            if (isDraggingUp(animationOrderState)) {
                invokeDragEnd(listener);
            } else if (isDraggingDown(animationOrderState)) {
                invokeCollapseListener(listener);
            } else {
                updateDrag(animationOrderState);
            }
        }
    }

    /**
     * MOVE_UP away from the top limit falls past the if chain to the expand animation at the end.
     * MOVE_DOWN away from the lower limit animates to the collapsed height. At a limit, the
     * listener is only notified, and UNKNOWN does nothing.
     */
    private void finishDrag(AnimationOrderState state, DragListener listener) {
        int cornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

        if (finishAction == FinishAction.MOVE_UP && !isDraggingUp(state)) {
            // expanded to full height below
        } else if (finishAction == FinishAction.MOVE_DOWN && !isDraggingDown(state)) {
            int targetHeight = 0;

            // The collapsed height is the state item height in state mode, otherwise the info text
            // height, as in hideToItemHeight.
            if (state.isStateMode) {
                targetHeight = state.contentView.getItemHeightForState();
            } else {
                targetHeight = state.contentView.getInfoTextHeight();
            }

            int initialHeight = state.sheetView.getHeight();
            // A sheet already at or below the collapsed height is reported as collapsed at once,
            // without animating.
            if (initialHeight <= targetHeight) {
                if (listener != null) {
                    listener.onCollapsed();
                }
                return;
            }
            AnimationCallbacks animator = new AnimationCallbacks(
                    state.sheetView,
                    AnimatedProperty.HEIGHT,
                    initialHeight,
                    targetHeight,
                    100
            );

            animator.setOnFinishListener(() -> invokeHideListener(listener));
            animator.start();

            // The overlay fades out over the same 100 as the height animation.
            state.dimView.animate()
                    .alpha(0f)
                    .setDuration(100)
                    .start();

            return;
        } else if (finishAction == FinishAction.MOVE_UP) {
            if (listener != null) {
                listener.onExpanded();
            }
            return;
        } else {
            if (finishAction == FinishAction.MOVE_DOWN && listener != null) {
                listener.onCollapsed();
            }
            return;
        }

        // The expanded height is maxHeight minus minTop, plus the corner radius when
        // addCornerRadius is set, e.g. 1400 − 200 + 24 = 1224. The sheet is animated only if it is
        // shorter than that; otherwise expansion is reported at once.
        int screenHeight = maxHeight;
        int peekHeight = minTop;
        int buttonsHeight = state.addCornerRadius ? cornerRadius : 0;
        int targetHeight = screenHeight - peekHeight + buttonsHeight;

        int initialHeight = state.sheetView.getHeight();
        if (initialHeight < targetHeight) {
            AnimationCallbacks animator = new AnimationCallbacks(
                    state.sheetView,
                    AnimatedProperty.HEIGHT,
                    initialHeight,
                    targetHeight,
                    100
            );
            animator.setOnFinishListener(() -> invokeOpenListener(listener));
            animator.start();

            state.dimView.animate()
                    .alpha(1f)
                    .setDuration(100)
                    .start();
        } else {
            if (listener != null) {
                listener.onExpanded();
            }
        }
    }

    private static void invokeHideListener(DragListener listener) {
        if (listener != null) {
            listener.onCollapsed();
        }
    }

    private void invokeCollapseListener(DragListener listener) {
        if (listener != null) {
            listener.onCollapsed();
        }
    }

    /**
     * Gives the sheet top at which a downward drag stops. For a "new" order it subtracts the info
     * text height, the larger of the bottom item height and minBottomHeight, and an optional
     * medium margin, e.g. 1920 − 300 − max(200, 250) − 16 = 1354. Other orders subtract the state
     * or selection item height instead and add no margin.
     */
    private int computeTargetHeight(AnimationOrderState animationOrderState) {
        int screenHeight = animationOrderState.rootView.getMeasuredHeight();

        if (animationOrderState.hasOrder) {
            String headerTitle = animationOrderState.orderStatus;

            // A null status falls into the else branch, like any status other than "new".
            if (headerTitle != null && headerTitle.equals("new")) {
                int itemHeight = measureItemHeight(animationOrderState.bottomView);
                int topPadding = 0;

                if (animationOrderState.addMediumMargin) {
                    topPadding = (int) resources.getDimension(R.dimen.medium_margin);
                }

                return screenHeight - animationOrderState.contentView.getInfoTextHeight() - Math.max(itemHeight, animationOrderState.minBottomHeight) - topPadding;
            } else {
                int targetHeight = 0;

                if (animationOrderState.isStateMode) {
                    targetHeight = animationOrderState.contentView.getItemHeightForState();
                } else {
                    targetHeight = animationOrderState.contentView.getItemHeightForSelection();
                }

                return screenHeight - targetHeight - Math.max(measureItemHeight(animationOrderState.bottomView), animationOrderState.minBottomHeight);
            }
        } else {
            // Without an order, the bottom view's measured height is used directly, so no tag
            // height is considered.
            return screenHeight - animationOrderState.contentView.getInfoTextHeight() - Math.max(animationOrderState.bottomView.getMeasuredHeight(), animationOrderState.minBottomHeight);
        }
    }

    /**
     * Takes the larger of the measured height and the height stored in the tag, so a view that
     * measures 0 can still report a height. A null view gives 0.
     */
    private int measureItemHeight(View view) {
        if (view != null) {
            int measured = view.getMeasuredHeight();
            return Math.max(measured, getViewTagHeight(view));
        }

        return 0;
    }

    /**
     * A tag whose string form is "120" gives 120. A non-numeric tag is logged and gives 0, as does
     * a missing tag.
     */
    public int getViewTagHeight(View view) {
        Object tag = view.getTag();
        if (tag != null) {
            try {
                return Integer.parseInt(tag.toString());
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }

        return 0;
    }

    /**
     * Projects the top after this move: with a top of 250, lastY 900 and a current Y of 840, the
     * delta is 60, giving 190, which is at or above minTop 200, so this returns true while moving
     * up.
     */
    public boolean isDraggingUp(AnimationOrderState animationOrderState) {
        int currentY = (int) animationOrderState.motionEvent.getRawY();
        int delta = lastY - currentY;

        int childTop = animationOrderState.sheetView.getTop();

        return moveDirection == MoveDirection.MOVE_UP && minTop >= childTop - delta;
    }

    /**
     * For example, with maxHeight 1400, a top of 1380 and a delta of −30, the projected top is
     * 1410, so a downward move returns true.
     */
    public boolean isDraggingDown(AnimationOrderState animationOrderState) {
        int currentY = (int) animationOrderState.motionEvent.getRawY();
        int delta = lastY - currentY;

        int childTop = animationOrderState.sheetView.getTop();

        // True only when moving down and applying this delta to the sheet top reaches maxHeight or
        // lower.
        return moveDirection == MoveDirection.MOVE_DOWN && maxHeight <= childTop - delta;
    }

    /**
     * cornerView and fadingView are not checked here: fadingView is null-checked where it is used,
     * and cornerView is used only by animateExpand and animateCollapse, which skip this check.
     */
    private boolean hasRequiredViews(AnimationOrderState animationOrderState) {
        return animationOrderState != null
                && animationOrderState.rootView != null
                && animationOrderState.sheetView != null
                && animationOrderState.dimView != null
                && animationOrderState.contentView != null
                && animationOrderState.bottomView != null;
    }

    /**
     * Same checks as hasRequiredViews plus the motion event, which onTouch and the drag helpers
     * read on every call.
     */
    private boolean hasRequiredViewsWithTouch(AnimationOrderState animationOrderState) {
        return animationOrderState != null
                && animationOrderState.motionEvent != null
                && animationOrderState.rootView != null
                && animationOrderState.sheetView != null
                && animationOrderState.dimView != null
                && animationOrderState.contentView != null
                && animationOrderState.bottomView != null;
    }
}
