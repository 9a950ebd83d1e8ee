/*
 * Moves and animates a menu made of stacked containers. During a touch gesture it resizes the main
 * container to follow the finger and fades the surrounding views by how far the container has
 * moved. On release it uses fling speed or position to choose between snapping up and snapping
 * down, then either animates the height or calls MainMenuCallbacks directly. Separately,
 * setCurrentState followed by startTransition animates between collapsed, main-screen and expanded
 * layouts with bottom-margin, height and alpha animators, which are tracked in runningAnimators. A
 * new transition or button animation starts only while that list is empty, and most end handlers
 * call the caller's listener only when the last tracked animator ends. Gesture state (lastY,
 * maxHeight, isDragging, moveDirection, yVelocity) is set on ACTION_DOWN, used on ACTION_MOVE and
 * cleared on ACTION_UP or ACTION_CANCEL.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import java.util.concurrent.CopyOnWriteArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty;
import ru.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuCallbacks;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;

import logging.ErrorLogger;

import screen.ScreenUtils;

import touch.TouchEventData;

import app.order.OrderManager;

/**
 * Reads and writes fields it does not declare, which come from BaseDragAnimator: lastY, minTop,
 * maxHeight, moveDirection, finishAction, isDragging, finishNotified and overlayView.
 */
public class MainMenuDragAnimator extends BaseDragAnimator {

    /**
     * Its bottom margin is animated between 0 and hiddenMargin to slide the whole menu in or out,
     * and its measured height is the base for every target height.
     */
    private final ViewGroup allMenuContainer;           // Вся область
    /**
     * Its alpha follows the drag and is animated in finishDrag; nothing here changes its size.
     */
    private final ViewGroup topViewContainer;           // Верхняя часть
    /**
     * The container that is resized by drags and transitions; its first child is the shown
     * content, and its tag may hold a fallback height read by getTagHeight.
     */
    private final ViewGroup mainViewContainer;
    /**
     * Only its measured height is used, subtracted when target heights are computed.
     */
    private final ViewGroup crewTypesViewContainer;
    /**
     * Its height is animated from 0 by animateWithButtons, and it is subtracted from target
     * heights.
     */
    private final ViewGroup bottomViewContainer;

    /**
     * Every transition and button animator is added here and removed by its end handler. Because
     * iteration walks a snapshot of a copy-on-write list, cancelAnimations does not throw if
     * handlers remove entries while it loops.
     */
    private final CopyOnWriteArrayList<AnimationCallbacks> runningAnimators = new CopyOnWriteArrayList<>();
    private final AccelerateInterpolator interpolator = new AccelerateInterpolator();

    /**
     * Minus the screen height, read once at construction. It is the bottom margin of
     * allMenuContainer in the collapsed state and the start margin when sliding back in.
     */
    private final int hiddenMargin;
    /**
     * Target height for the EXPANDED transition outside BOTTOM_POSITION and for applyTo at
     * TOP_POSITION; stays 0 until setExpandedHeight is called.
     */
    private int expandedHeight;
    /**
     * Target height for animateToMainScreen after a non-collapsed state, and the height applyTo
     * uses at MAIN_POSITION.
     */
    private int mainScreenHeight;

    /**
     * setCurrentState shifts currentState into here; a transition runs only when the two differ.
     */
    private State prevState = State.NONE;
    private State currentState = State.NONE;
    /**
     * PRE_POSITION switches drag bounds, finish rules and snap targets to the main view's tag
     * height.
     */
    private AnchorPosition anchorPosition = AnchorPosition.NONE;
    /**
     * Obtained on ACTION_DOWN and recycled and nulled on ACTION_UP or ACTION_CANCEL, so it is null
     * between gestures.
     */
    private VelocityTracker velocityTracker;

    /**
     * Vertical speed of the first pointer in pixels per second, positive downward; it is compared
     * with ±4000 in resolveFinishAction and reset to 0 on release.
     */
    private float yVelocity;

    public MainMenuDragAnimator(ViewGroup container) {

        // Any id missing from the layout leaves its field null; onTouchEvent and
        // isReadyForTransition then ignore events and transitions.
        allMenuContainer = container.findViewById(R.id.all_menu_container);
        topViewContainer = container.findViewById(R.id.top_view_container);
        mainViewContainer = container.findViewById(R.id.main_view_container);
        crewTypesViewContainer = container.findViewById(R.id.crew_types_view_container);
        bottomViewContainer = container.findViewById(R.id.bottom_view_container);

        // Fixed at construction, so a later change in screen height does not update it.
        hiddenMargin = -ScreenUtils.getScreenHeight();
    }

    // region Почти базовые методы класса

    private void applyHeightDrag(MotionEvent event, View mainView) {
        // Positive when the finger moves up. Example: lastY 800, rawY 760 gives delta 40, so
        // the height grows by 40; it never goes below 0.
        int delta = lastY - (int) event.getRawY();
        int newHeight = Math.max(mainView.getMeasuredHeight() + delta, 0);

        // Reuses the view's existing layout params and changes only the height, so width and other
        // settings stay as the layout set them.
        ViewGroup.LayoutParams params = mainView.getLayoutParams();
        params.height = newHeight;

        mainView.setLayoutParams(params);
        mainView.requestLayout();
    }

    /**
     * Acts only between ACTION_DOWN and release, while lastY is not -1. Once a move would pass
     * minTop going up or maxHeight going down, it reports onMenuClosed or onMenuRefresh instead of
     * resizing, and does so again on each such move event. lastY is not advanced then, so later
     * deltas are still measured from the last applied position.
     */
    private void handleMove(MotionEvent event, View mainViewContainer, View topViewContainer, View bottomViewContainer, View contentContainer, TouchEventData eventType, MainMenuCallbacks callbacks) {

        if (lastY != -1) {
            if (isDraggedUp(event, mainViewContainer)) {
                notifyMoveUp(callbacks);
            } else if (isDraggedDown(event, mainViewContainer)) {
                notifyMoveDown(callbacks);
            } else {
                applyDragMove(event, mainViewContainer, topViewContainer, bottomViewContainer, contentContainer, eventType);
            }
        }
    }

    private void updateAlphas(View topViewContainer, View mainViewContainer, View bottomViewContainer, View contentContainer, TouchEventData eventType) {
        // Example: minTop 150 and top 600 give 0.25; topAlpha is 0.25 and, moving up,
        // content gets the interpolated 0.75.
        float offsetFactor = (float) minTop / mainViewContainer.getTop();
        // The ratio grows toward 1 as the view's top nears minTop, so the top view fades in as the
        // menu is pulled up. A top of 0 makes the division infinite, and the clamp turns that into
        // 1.
        float topAlpha = Math.min(Math.max(offsetFactor, 0), 1);  // Общая прозрачность с клампингом
        // While a direction is set, content fades opposite to the top view; with no direction the
        // raw, unclamped ratio is passed instead.
        float contentAlpha = computeAlpha(moveDirection == MoveDirection.MOVE_UP || moveDirection == MoveDirection.MOVE_DOWN ? 1f - topAlpha : offsetFactor);  // Прозрачность контента

        topViewContainer.setAlpha(topAlpha);
        // The top and bottom views may start hidden; the first drag makes them visible so the
        // alpha values take effect.
        if (topViewContainer.getVisibility() != View.VISIBLE) {
            topViewContainer.setVisibility(View.VISIBLE);
        }

        if (bottomViewContainer.getVisibility() != View.VISIBLE) {
            bottomViewContainer.setVisibility(View.VISIBLE);
        }
        bottomViewContainer.setAlpha(contentAlpha);

        // The first child of the main container, or null while it is empty; its type decides the
        // corner-radius and detail-fade cases.
        View view = ((ViewGroup) mainViewContainer).getChildAt(0);
        // Показываем main + additional
        if (eventType.isExpanded) {
            if (contentContainer.getVisibility() != View.VISIBLE) {
                contentContainer.setVisibility(View.VISIBLE);
            }
            contentContainer.setAlpha(contentAlpha);
        } else if (contentContainer instanceof MainMenuView2 && eventType.showAdditional && !(view instanceof CrewGroupDetailInfoPagerView)) {
            View backgroundView = ((MainMenuView2) contentContainer).getAdditionalGroup();
            if (backgroundView.getVisibility() != View.VISIBLE) {
                backgroundView.setVisibility(View.VISIBLE);
            }
            backgroundView.setAlpha(contentAlpha);
        }

        if (view != null) {
            // Example with topAlpha 0.25: moving up gives (1 - 0.25) * 0.45 = 0.3375; moving down
            // gives 0.25 / 0.85 ≈ 0.294, which reaches 1 at topAlpha 0.85 and is capped below. The
            // -1 sentinel for no direction leaves the child's alpha unchanged.
            float detailAlpha = moveDirection == MoveDirection.MOVE_UP
                    ? Math.max((1f - topAlpha) * 0.45f, 0f)
                    : moveDirection == MoveDirection.MOVE_DOWN
                    ? Math.max(topAlpha / 0.85f, 0f)
                    : -1f;
            if (detailAlpha != -1) {
                view.setAlpha(Math.min(detailAlpha, 1f));
            }
        }

    }

    /**
     * Carries out finishAction once the finger lifts. When the drag has not already crossed the
     * matching bound, it animates the main height toward a computed target over half the duration
     * and fades the top view; when the bound was crossed, it calls the callback at once. UNKNOWN
     * does nothing. These animators are not added to runningAnimators, so cancelAnimations does
     * not stop them and they do not block startTransition.
     */
    private void finishDrag(MotionEvent event, View allMenuContainer, View topViewContainer, View mainViewContainer, View crewTypesViewContainer, View bottomViewContainer, MainMenuCallbacks callbacks, int duration) {

        AnimationCallbacks heightAnimator = null;
        ViewPropertyAnimator topAnimator = null;
        // The application context is used only to read dimension resources.
        Context context = TaxophoneApplication.instance();
        int halfDuration = duration / 2;
        int allMenuContainerHeight = allMenuContainer.getMeasuredHeight();
        int mainViewContainerHeight = mainViewContainer.getMeasuredHeight();
        int crewTypesViewContainerHeight = crewTypesViewContainer.getMeasuredHeight();
        int bottomViewContainerHeight = bottomViewContainer.getMeasuredHeight();

        if (finishAction == FinishAction.MOVE_UP && !isDraggedUp(event, mainViewContainer)) {
            int headerHeight = (int) context.getResources().getDimension(R.dimen.header_view_height_small);
            int defaultCornerRadius = (int) context.getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            View view = ((FrameLayout) mainViewContainer).getChildAt(0);

            // Fills the container apart from header, corner radius, crew types and bottom.
            // Example: 2000 - 100 - 20 - 200 - 150 = 1530, or 1550 when the detail pager is shown,
            // since its radius is added back.
            mainViewContainerHeight = allMenuContainerHeight
                    - headerHeight
                    - defaultCornerRadius
                    - crewTypesViewContainerHeight
                    - bottomViewContainerHeight
                    + (view instanceof CrewGroupDetailInfoPagerView ? defaultCornerRadius : 0);

            // The height only grows on this path; if the view is already at or above the target,
            // nothing animates and no callback fires.
            if (mainViewContainer.getMeasuredHeight() < mainViewContainerHeight) {
                heightAnimator = new AnimationCallbacks(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(), mainViewContainerHeight, halfDuration);
                // Reports onMenuClosed only after the growth animation ends.
                heightAnimator.setOnEndListener(() -> notifyCollapseFinished(callbacks));
                topAnimator = topViewContainer.animate()
                        .alpha(1)
                        .setDuration(halfDuration);
            }
        } else if (finishAction == FinishAction.MOVE_DOWN && !isDraggedDown(event, mainViewContainer)) {
            // PRE_POSITION snaps back to the tag height; other anchors shrink to the room left
            // under maxHeight after crew types and bottom.
            mainViewContainerHeight = anchorPosition != AnchorPosition.PRE_POSITION
                    ? allMenuContainer.getMeasuredHeight() - maxHeight - crewTypesViewContainerHeight - bottomViewContainerHeight
                    : getTagHeight(mainViewContainer);
            // The height only shrinks here; a view already at or below the target gets no
            // animation and no callback.
            if (mainViewContainer.getMeasuredHeight() > mainViewContainerHeight) {
                heightAnimator = new AnimationCallbacks(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(), mainViewContainerHeight, halfDuration);
                heightAnimator.setOnEndListener(() -> notifyExpandFinished(callbacks));
                topAnimator = topViewContainer.animate()
                        .alpha(0)
                        .setDuration(halfDuration);
            }
        } else if (finishAction == FinishAction.MOVE_UP) {
            if (callbacks != null)
                callbacks.onMenuClosed();
        } else if (finishAction == FinishAction.MOVE_DOWN) {
            if (callbacks != null)
                callbacks.onMenuRefresh();
        }

        if (heightAnimator != null) {
            heightAnimator.start();
        }

        if (topAnimator != null) {
            topAnimator.start();
        }
    }

    /**
     * Gives the drag bound maxHeight: the container height less the buttons height and the
     * crew-types and bottom heights, where a tag height stands in for a view not yet measured.
     * Example: 2000 - 180 - 200 - 300 = 1320. In PRE_POSITION it is the main view's tag height.
     * isDraggedDown compares the result as a y coordinate.
     */
    private int computeTargetHeight(View allMenuContainer, View mainViewContainer, View crewTypesViewContainer, View bottomViewContainer, View contentContainer, View listView) {
        return anchorPosition != AnchorPosition.PRE_POSITION
                ? allMenuContainer.getMeasuredHeight() - getButtonsHeight() - getMeasuredOrTagHeight(crewTypesViewContainer, listView) - getMeasuredOrTagHeight(bottomViewContainer, contentContainer)
                : getTagHeight(mainViewContainer);
    }

    /**
     * Skipped when there is no overlay or it is already transparent; otherwise the fade always
     * starts from 1. It is tracked, so it blocks transitions until it ends, and its end handler
     * only removes it without calling any listener.
     */
    private void fadeOutOverlay(int duration) {
        if (overlayView != null && overlayView.getAlpha() != 0) {
            AnimationCallbacks animator = new AnimationCallbacks(overlayView, AnimatedProperty.ALPHA, 1, 0, duration);
            animator.start();
            runningAnimators.add(animator);
            animator.setOnEndListener(() -> removeAnimator(animator));
        }
    }

    /**
     * A tracker left over from a gesture whose release was dropped is cleared, so old samples do
     * not skew the new gesture.
     */
    private void resetVelocityTracker() {
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        else
            velocityTracker.clear();

    }

    /**
     * Tests the lower bound against the top the view would have after this move, before the height
     * is applied. A finger moving down makes delta negative, so the predicted top is lower.
     */
    private boolean isDraggedDown(MotionEvent event, View mainView) {
        int delta = lastY - (int) event.getRawY();
        // Never true in PRE_POSITION. True once the top, moved by delta, or the finger itself
        // reaches maxHeight.
        return moveDirection == MoveDirection.MOVE_DOWN
                && anchorPosition != AnchorPosition.PRE_POSITION
                && (maxHeight <= mainView.getTop() - delta || maxHeight <= (int) event.getRawY());
    }

    /**
     * Requires all views, a state that differs from the previous one and no tracked animator still
     * running. A request made while animating is dropped rather than queued, and setting the same
     * state twice in a row makes prev equal to current, so nothing runs.
     */
    private boolean isReadyForTransition() {
        return allMenuContainer != null
                && topViewContainer != null
                && mainViewContainer != null
                && crewTypesViewContainer != null
                && bottomViewContainer != null
                && prevState != null
                && currentState != null
                && prevState != currentState
                && runningAnimators.isEmpty();
    }

    /**
     * Like isDraggedDown but for the upper bound, and it applies in every anchor position.
     */
    private boolean isDraggedUp(MotionEvent event, View mainView) {
        int delta = lastY - (int) event.getRawY();
        // True once the moved top or the finger reaches minTop while dragging up.
        return moveDirection == MoveDirection.MOVE_UP && (minTop >= mainView.getTop() - delta || minTop >= (int) event.getRawY());
    }

    /**
     * Transition end handlers share one rule: remove this animator and call the listener once,
     * when no tracked animator remains. finishNotified is reset by each transition start and stops
     * a second call.
     */
    private void onCollapseOverlayEnd(AnimationCallbacks animator, AnimationCallbacks.AnimationCallback listener) {
        runningAnimators.remove(animator);
        if (listener != null) if (runningAnimators.isEmpty() && !finishNotified) {
            finishNotified = true;
            listener.onFinish();
        }
    }

    private void onCollapseMarginEnd(AnimationCallbacks animator, AnimationCallbacks.AnimationCallback listener) {
        runningAnimators.remove(animator);
        if (listener != null) if (runningAnimators.isEmpty() && !finishNotified) {
            finishNotified = true;
            listener.onFinish();
        }
    }

    /**
     * Static and null-safe; it always means closed, whatever the anchor.
     */
    private static void notifyCollapseFinished(MainMenuCallbacks callbacks) {
        if (callbacks != null)
            callbacks.onMenuClosed();
    }

    private void onExpandOverlayEnd(AnimationCallbacks animator, AnimationCallbacks.AnimationCallback listener) {
        runningAnimators.remove(animator);
        if (listener != null) if (runningAnimators.isEmpty() && !finishNotified) {
            finishNotified = true;
            listener.onFinish();
        }
    }

    private void onExpandMarginEnd(AnimationCallbacks animator, AnimationCallbacks.AnimationCallback listener) {
        runningAnimators.remove(animator);
        if (listener != null) if (runningAnimators.isEmpty() && !finishNotified) {
            finishNotified = true;
            listener.onFinish();
        }
    }

    /**
     * The same shrink ends as opened in PRE_POSITION and as refreshed in any other anchor.
     */
    private void notifyExpandFinished(MainMenuCallbacks callbacks) {
        if (callbacks != null) {
            if (anchorPosition == AnchorPosition.PRE_POSITION)
                callbacks.onMenuOpened();
            else
                callbacks.onMenuRefresh();
        }
    }

    /**
     * End handler for overlay fades, which have no listener to call.
     */
    private void removeAnimator(AnimationCallbacks animator) {
        runningAnimators.remove(animator);
    }

    /**
     * Called on each move past the lower bound, not once per gesture.
     */
    private void notifyMoveDown(MainMenuCallbacks callbacks) {
        if (callbacks != null)
            callbacks.onMenuRefresh();
    }

    private void notifyDragBegin(MainMenuCallbacks callbacks) {
        // onMenuDismiss fires on the first move of a gesture only; isDragging is cleared on
        // release.
        if (!isDragging) {
            isDragging = true;
            if (callbacks != null)
                callbacks.onMenuDismiss();
        }
    }

    /**
     * Calls the listener as soon as the height animation ends, even if the overlay fade from
     * fadeOutOverlay is still tracked, and without setting finishNotified.
     */
    private void onExpandHeightEnd(AnimationCallbacks animator, AnimationCallbacks.AnimationCallback listener) {
        runningAnimators.remove(animator);
        if (listener != null) listener.onFinish();
    }

    /**
     * Called on each move past the upper bound, not once per gesture.
     */
    private void notifyMoveUp(MainMenuCallbacks callbacks) {
        if (callbacks != null)
            callbacks.onMenuClosed();
    }

    private void onMainMarginEnd(AnimationCallbacks animator, AnimationCallbacks.AnimationCallback listener) {
        runningAnimators.remove(animator);
        if (listener != null) if (runningAnimators.isEmpty() && !finishNotified) {
            finishNotified = true;
            listener.onFinish();
        }
    }

    /**
     * Calls the listener only if no other tracked animator, such as the overlay fade, remains when
     * the height ends, and it does not set finishNotified.
     */
    private void onMainHeightEnd(AnimationCallbacks animator, AnimationCallbacks.AnimationCallback listener) {
        runningAnimators.remove(animator);
        if (listener != null) if (runningAnimators.isEmpty() && !finishNotified) {
            listener.onFinish();
        }
    }

    /**
     * Each of the four button animators has an end handler like this one, so the listener fires
     * after whichever of them ends last.
     */
    private void onListHeightEnd(AnimationCallbacks animator, AnimationCallbacks.AnimationCallback listener) {
        runningAnimators.remove(animator);
        if (listener != null) if (runningAnimators.isEmpty() && !finishNotified) {
            finishNotified = true;
            listener.onFinish();
        }
    }

    private void onListAlphaEnd(AnimationCallbacks animator, AnimationCallbacks.AnimationCallback listener) {
        runningAnimators.remove(animator);
        if (listener != null) if (runningAnimators.isEmpty() && !finishNotified) {
            finishNotified = true;
            listener.onFinish();
        }
    }

    private void onBottomEnd(AnimationCallbacks animator, AnimationCallbacks.AnimationCallback listener) {
        runningAnimators.remove(animator);
        if (listener != null) if (runningAnimators.isEmpty() && !finishNotified) {
            finishNotified = true;
            listener.onFinish();
        }
    }

    private void onNavAlphaEnd(AnimationCallbacks animator, AnimationCallbacks.AnimationCallback listener) {
        runningAnimators.remove(animator);
        if (listener != null) if (runningAnimators.isEmpty() && !finishNotified) {
            finishNotified = true;
            listener.onFinish();
        }
    }

    // endregion

    // region Сеттеры

    public void setExpandedHeight(int value) {
        // Read at the next EXPANDED transition or applyTo call; animations already running keep
        // their old target.
        expandedHeight = value;
    }

    public void setMainScreenHeight(int value) {
        mainScreenHeight = value;
    }

    public void setAnchorPosition(AnchorPosition anchorPosition) {
        // Takes effect immediately for finish rules and transitions, but maxHeight uses it only
        // when it is recomputed on the next ACTION_DOWN or release.
        this.anchorPosition = anchorPosition;
    }

    // endregion

    // region State Machine API

    public MainMenuDragAnimator setCurrentState(State state) {
        // Shifts the old current state into prevState and maps null to NONE. It returns this so a
        // call can chain, as in setCurrentState(State.EXPANDED).startTransition(listener).
        prevState = currentState;
        currentState = state != null ? state : State.NONE;
        return this;
    }

    public void startTransition(AnimationCallbacks.AnimationCallback listener) {
        if (isReadyForTransition()) {
            // Only COLLAPSE, MAIN_SCREEN and EXPANDED start animations; any other state starts
            // nothing and the listener is never called.
            switch (currentState) {
                case COLLAPSE -> animateToCollapsed(listener);
                case MAIN_SCREEN -> animateToMainScreen(listener);
                case EXPANDED -> animateToExpanded(listener);
            }
        }
    }

    // endregion

    // region Анимации

    private void animateToCollapsed(AnimationCallbacks.AnimationCallback listener) {
        // Slides the whole menu out by animating its bottom margin from 0 to hiddenMargin and
        // fades the overlay from 1 to 0, both over 250 ms with acceleration; the listener fires
        // after the last one ends.
        finishNotified = false;
        AnimationCallbacks overlayAnimator = overlayView != null ? new AnimationCallbacks(overlayView, AnimatedProperty.ALPHA, 1, 0, 250) : null;
        if (overlayAnimator != null) {
            overlayAnimator.setOnEndListener(() -> onCollapseOverlayEnd(overlayAnimator, listener));
            overlayAnimator.setInterpolator(interpolator);
        }
        if (overlayView != null) {
            // Forced to 1 so the fade always starts from fully visible, matching the animator's
            // start value.
            overlayView.setAlpha(1f);
        }

        AnimationCallbacks marginAnimator = new AnimationCallbacks(allMenuContainer, AnimatedProperty.MARGIN_BOTTOM, 0, hiddenMargin, 250);
        marginAnimator.setInterpolator(interpolator);
        marginAnimator.setOnEndListener(() -> onCollapseMarginEnd(marginAnimator, listener));

        if (overlayAnimator != null) {
            runningAnimators.add(overlayAnimator);
            overlayAnimator.start();
        }
        marginAnimator.start();
        runningAnimators.add(marginAnimator);
    }

    private void animateToExpanded(AnimationCallbacks.AnimationCallback listener) {
        finishNotified = false;
        // BOTTOM_POSITION slides the menu back in from hiddenMargin to 0 and fades the overlay in.
        // Every other anchor fades the overlay out and grows the main height to expandedHeight,
        // taking 300 ms after PRE_SCREEN and 200 ms otherwise.
        if (anchorPosition == AnchorPosition.BOTTOM_POSITION) {
            AnimationCallbacks overlayAnimator = overlayView != null ? new AnimationCallbacks(overlayView, AnimatedProperty.ALPHA, 0, 1, 250) : null;
            if (overlayAnimator != null) {
                overlayAnimator.setOnEndListener(() -> onExpandOverlayEnd(overlayAnimator, listener));
                overlayAnimator.setInterpolator(interpolator);
            }
            if (overlayView != null) {
                // Reset to 0 so the fade-in starts from transparent, matching the animator's start
                // value.
                overlayView.setAlpha(0f);
            }
            AnimationCallbacks marginAnimator = new AnimationCallbacks(allMenuContainer, AnimatedProperty.MARGIN_BOTTOM, hiddenMargin, 0, 250);
            marginAnimator.setInterpolator(interpolator);
            marginAnimator.setOnEndListener(() -> onExpandMarginEnd(marginAnimator, listener));

            if (overlayAnimator != null) {
                runningAnimators.add(overlayAnimator);
                overlayAnimator.start();
            }
            runningAnimators.add(marginAnimator);
            marginAnimator.start();
        } else {
            fadeOutOverlay(prevState == State.PRE_SCREEN ? 300 : 200);
            AnimationCallbacks heightAnimator = new AnimationCallbacks(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(), expandedHeight, prevState == State.PRE_SCREEN ? 300 : 200);
            heightAnimator.setInterpolator(interpolator);
            heightAnimator.setOnEndListener(() -> onExpandHeightEnd(heightAnimator, listener));
            heightAnimator.start();
            runningAnimators.add(heightAnimator);
        }
    }


    private void animateToMainScreen(AnimationCallbacks.AnimationCallback listener) {
        finishNotified = false;
        // Coming from COLLAPSE only slides the menu back in and leaves the overlay alone. From any
        // other state the overlay fades out and the main height animates to mainScreenHeight over
        // 200 ms.
        if (prevState == State.COLLAPSE) {
            AnimationCallbacks marginAnimator = new AnimationCallbacks(allMenuContainer, AnimatedProperty.MARGIN_BOTTOM, hiddenMargin, 0, 250);
            marginAnimator.setInterpolator(interpolator);
            marginAnimator.setOnEndListener(() -> onMainMarginEnd(marginAnimator, listener));
            runningAnimators.add(marginAnimator);
            marginAnimator.start();
        } else {
            fadeOutOverlay(200);
            AnimationCallbacks heightAnimator = new AnimationCallbacks(mainViewContainer, AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(), mainScreenHeight, 200);
            heightAnimator.setInterpolator(interpolator);
            heightAnimator.setOnEndListener(() -> onMainHeightEnd(heightAnimator, listener));
            heightAnimator.start();
            runningAnimators.add(heightAnimator);
        }
    }

    /**
     * Stops every tracked animator and empties the list, so the next transition or button
     * animation can start; finishDrag's untracked animators keep running.
     */
    public void cancelAnimations() {
        if (!runningAnimators.isEmpty()) {
            for (AnimationCallbacks animator : runningAnimators) {
                if (animator != null) animator.cancel();
            }
            runningAnimators.clear();
        }
    }

    // endregion

    // region Обработка касаний

    @Override
    protected void resolveFinishAction(View allMenuContainer, View mainViewContainer) {
        // A release without any move leaves UNKNOWN, so finishDrag does nothing. The 4000 px/s
        // thresholds apply in every anchor, including PRE_POSITION.
        if (!isDragging) {
            finishAction = FinishAction.UNKNOWN;
        }
        // Быстрое смахивание вниз - всегда вниз
        else if (moveDirection == MoveDirection.MOVE_DOWN && yVelocity >= 4000f) {
            finishAction = FinishAction.MOVE_DOWN;
        }
        // Быстрое смахивание вверх - всегда вверх
        else if (moveDirection == MoveDirection.MOVE_UP && yVelocity <= -4000f) {
            finishAction = FinishAction.MOVE_UP;
        } else if (anchorPosition != AnchorPosition.PRE_POSITION) {
            // Compared with fractions of maxHeight - minTop, which assumes the top stays within
            // that range during a drag.
            int currentTop = mainViewContainer.getTop();
            // Example: maxHeight 1400 and minTop 200 give 1200; dragging down snaps back
            // up if top < 420, dragging up goes down if top > 1020.
            int distanced = maxHeight - minTop;
            if (moveDirection == MoveDirection.MOVE_DOWN) {
                finishAction = currentTop < distanced * 0.35
                        ? FinishAction.MOVE_UP
                        : FinishAction.MOVE_DOWN;
            } else if (moveDirection == MoveDirection.MOVE_UP) {
                finishAction = currentTop > distanced * 0.85
                        ? FinishAction.MOVE_DOWN
                        : FinishAction.MOVE_UP;
            } else {
                finishAction = FinishAction.UNKNOWN;
            }
        } else {
            // Example: tag 600, container 2000 and top 1450 give an actual height of 550 and a gap
            // of 50, so MOVE_DOWN snaps back to the tag height; a top of 1100 gives 900 and a gap
            // of 300, so MOVE_UP. moveDirection is not consulted in this branch.
            int mainViewTagHeight = getTagHeight(mainViewContainer);
            int mainViewActualHeight = allMenuContainer.getHeight() - mainViewContainer.getTop();
            finishAction = Math.abs(mainViewTagHeight - mainViewActualHeight) <= 200
                    ? FinishAction.MOVE_DOWN
                    : FinishAction.MOVE_UP;
        }
    }

    /**
     * lastY advances only after a resize, so bound checks and the next delta are measured from the
     * last position actually applied.
     */
    private void applyDragMove(MotionEvent event, View mainViewContainer, View topViewContainer, View bottomViewContainer, View contentContainer, TouchEventData touchEventData) {
        applyHeightDrag(event, mainViewContainer);
        updateAlphas(topViewContainer, mainViewContainer, bottomViewContainer, contentContainer, touchEventData);
        lastY = (int) event.getRawY();
    }

    /**
     * Entry point for forwarded touches. A null event or any missing view or event view ignores
     * the event entirely.
     */
    public void onTouchEvent(TouchEventData value, MainMenuCallbacks callbacks) {
        if (value == null) return;

        MotionEvent event = value.event;
        // Any missing view drops the event, including ACTION_UP, which then leaves lastY and
        // isDragging as they were.
        if (event == null
                || allMenuContainer == null
                || mainViewContainer == null
                || topViewContainer == null
                || crewTypesViewContainer == null
                || bottomViewContainer == null
                || value.listView == null
                || value.menuView == null
                || value.secondaryView == null
        ) return;

        // maxHeight is fixed from the current layout at gesture start and recomputed on release,
        // since the drag changes heights in between.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            resetVelocityTracker();
            velocityTracker.addMovement(value.event);
            maxHeight = computeTargetHeight(allMenuContainer, mainViewContainer, crewTypesViewContainer, bottomViewContainer, value.menuView, value.listView);
            lastY = (int) value.event.getRawY();
        } else if (value.event.getAction() == MotionEvent.ACTION_MOVE) {
            if (velocityTracker != null) {
                // For ACTION_MOVE the action index is 0, so this tracks the first pointer.
                int activePointerId = value.event.getPointerId(value.event.getActionIndex());
                velocityTracker.addMovement(value.event);

                // 1000 gives pixels per second, the unit of the thresholds in resolveFinishAction.
                velocityTracker.computeCurrentVelocity(1000);
                yVelocity = velocityTracker.getYVelocity(activePointerId);

            }
            // Runs even when lastY is -1, so onMenuDismiss can fire for a move whose ACTION_DOWN
            // was not seen.
            notifyDragBegin(callbacks);
            updateMoveDirection(value.event);
            // The event's listView goes in the bottom-view slot and menuView in the content slot,
            // so drag fades apply to those views rather than to the bottomViewContainer field.
            handleMove(value.event, mainViewContainer, topViewContainer, value.listView, value.menuView, value, callbacks);
        } else if (value.event.getAction() == MotionEvent.ACTION_UP || value.event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            maxHeight = computeTargetHeight(allMenuContainer, mainViewContainer, crewTypesViewContainer, bottomViewContainer, value.menuView, value.listView);
            // The finish action must be chosen before finishDrag, which acts only on finishAction.
            resolveFinishAction(allMenuContainer, mainViewContainer);
            // Must run before lastY is reset to -1, since isDraggedUp and isDraggedDown
            // inside finishDrag read it.
            finishDrag(value.event, allMenuContainer, topViewContainer, mainViewContainer, crewTypesViewContainer, bottomViewContainer, callbacks, 200);
            lastY = -1;  // reset
            // Clearing isDragging lets onMenuDismiss fire again on the next gesture.
            isDragging = false;
            moveDirection = MoveDirection.NONE;
            yVelocity = 0;
        }
    }

    // endregion

    // region Анимация кнопок

    public void animateWithButtons(MainMenuView2 contentView, View additionalView, AnimationCallbacks.AnimationCallback listener) {
        // Ignored while any tracked animator runs. Otherwise the main view shrinks by the
        // without-buttons height while the bottom container grows from 0 by the same amount, and
        // the content and additional views fade in, all over 100 ms. Example: start 1200 and
        // without-buttons height 300 give main 1200 to 900 and bottom 0 to 300.
        if (mainViewContainer == null || bottomViewContainer == null || contentView == null) return;
        if (runningAnimators.isEmpty()) {
            finishNotified = false;

            View itemView = mainViewContainer.getChildAt(0);
            // Uses the measured height, or the first child's tag when the container has not been
            // measured yet.
            int start = getMeasuredOrTagHeight(mainViewContainer, itemView);
            int withoutButtonsViewHeight = contentView.getWithoutButtonsViewHeight();
            int end = start - withoutButtonsViewHeight;

            AnimationCallbacks listHeightAnimator = new AnimationCallbacks(mainViewContainer, AnimatedProperty.HEIGHT, start, end, 100);
            listHeightAnimator.setOnEndListener(() -> onListHeightEnd(listHeightAnimator, listener));
            AnimationCallbacks listAlphaAnimator = additionalView != null ? new AnimationCallbacks(additionalView, AnimatedProperty.ALPHA, 0, 1, 100) : null;
            if (listAlphaAnimator != null)
                listAlphaAnimator.setOnEndListener(() -> onListAlphaEnd(listAlphaAnimator, listener));

            AnimationCallbacks bottomHeightAnimator = new AnimationCallbacks(bottomViewContainer, AnimatedProperty.HEIGHT, 0, withoutButtonsViewHeight, 100);
            bottomHeightAnimator.setOnEndListener(() -> onBottomEnd(bottomHeightAnimator, listener));
            AnimationCallbacks bottomAlphaAnimator = new AnimationCallbacks(contentView, AnimatedProperty.ALPHA, 0, 1, 100);
            bottomAlphaAnimator.setOnEndListener(() -> onNavAlphaEnd(bottomAlphaAnimator, listener));

            runningAnimators.add(listHeightAnimator);
            listHeightAnimator.start();
            runningAnimators.add(bottomHeightAnimator);
            bottomHeightAnimator.start();
            runningAnimators.add(bottomAlphaAnimator);
            bottomAlphaAnimator.start();
            if (listAlphaAnimator != null) {
                runningAnimators.add(listAlphaAnimator);
                listAlphaAnimator.start();
            }
        }
    }

    // endregion

    // region Вспомогательные методы

    public int getTagHeight(View view) {
        // Missing tags and non-numeric tags both give 0; only non-numeric ones are logged.
        int result = 0;
        Object tag = view.getTag();
        if (tag != null) {
            try {
                result = Integer.parseInt(tag.toString());
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }
        return result;
    }

    /**
     * A measured height of 0 is treated as not yet measured, and the second view's tag is used
     * instead, with the same 0 fallback as getTagHeight.
     */
    public int getMeasuredOrTagHeight(View measuredView, View listView) {
        int result = measuredView.getMeasuredHeight();
        if (result != 0) return result;
        result = 0;
        if (listView != null) {
            Object tag = listView.getTag();
            if (tag != null) {
                try {
                    result = Integer.parseInt(tag.toString());
                } catch (NumberFormatException e) {
                    ErrorLogger.getInstance().logError(e);
                }
            }
        }
        return result;
    }

    /**
     * Delivery availability doubles the reserved button height from 60 dp to 120 dp, converted to
     * pixels.
     */
    public int getButtonsHeight() {
        boolean isDeliveryAvailable = OrderManager.getInstance().isDeliveryAvailable();
        return ScreenUtils.dpToPx(isDeliveryAvailable ? 120 : 60);
    }

    public AnchorPosition getAnchorPosition() {
        return anchorPosition;
    }

    /**
     * Sets the view at once, with no animation, to the height of the current anchor: the expanded
     * height at the top, less the bottom menu while one is shown under it, the main screen height
     * in the middle. Other anchors leave it as it is.
     */
    public void applyTo(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (anchorPosition == AnchorPosition.TOP_POSITION) {
            // The bottom container's height is subtracted only when it has children. Example:
            // expandedHeight 1800 with a filled bottom of 300 gives 1500.
            params.height = expandedHeight - (bottomViewContainer.getChildCount() > 0 ? bottomViewContainer.getHeight() : 0);
        } else if (anchorPosition == AnchorPosition.MAIN_POSITION) {
            params.height = mainScreenHeight;
        } else {
            return;
        }
        view.setLayoutParams(params);
    }

    /**
     * The height the main view may not be dragged below: its main screen height.
     */
    public int getMinHeight() {
        return mainScreenHeight;
    }

    /**
     * The content being dragged: the main view's first child, or null while it is empty.
     */
    public View getDraggedView() {
        return mainViewContainer != null ? mainViewContainer.getChildAt(0) : null;
    }

    // endregion
}
