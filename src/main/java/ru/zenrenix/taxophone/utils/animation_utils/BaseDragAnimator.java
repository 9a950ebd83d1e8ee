package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Shared state of the panels the user drags up and down: the drag bounds, the last touch, the
 * direction of the finger and the move to make on release.
 */
public abstract class BaseDragAnimator {

    public enum AnchorPosition {
        NONE,
        TOP_POSITION,
        MAIN_POSITION,
        BOTTOM_POSITION,
        PRE_POSITION
    }

    public enum State {
        NONE,
        PRE_SCREEN,
        MAIN_SCREEN,
        EXPANDED,
        COLLAPSE
    }

    public enum MoveDirection {
        NONE,
        MOVE_UP,
        MOVE_DOWN
    }

    public enum FinishAction {
        UNKNOWN,
        MOVE_UP,
        MOVE_DOWN
    }

    private final AccelerateInterpolator alphaInterpolator = new AccelerateInterpolator();

    /**
     * The highest the panel top may go, in screen pixels: a small header stays visible above it.
     */
    protected final int minTop;
    /**
     * The lowest the panel top may go; subclasses compute it when a drag starts.
     */
    protected int maxHeight;
    /**
     * Raw Y of the last handled touch, or -1 while no gesture is active.
     */
    protected int lastY = -1;
    protected boolean isDragging;
    protected MoveDirection moveDirection = MoveDirection.NONE;
    protected FinishAction finishAction = FinishAction.UNKNOWN;
    /**
     * Dims the screen behind the panel; subclasses skip it while it is null.
     */
    protected View overlayView;
    /**
     * Set once a tracked set of animations has reported its end.
     */
    protected boolean finishNotified;

    protected BaseDragAnimator() {
        minTop = (int) TaxophoneApplication.getApplication().getResources()
                .getDimension(R.dimen.header_view_height_small);
    }

    /**
     * Takes the direction from the finger's move since the last touch; an unmoved finger keeps
     * the previous direction.
     */
    protected void updateMoveDirection(MotionEvent event) {
        int y = (int) event.getRawY();
        if (lastY == -1 || y == lastY) {
            return;
        }
        moveDirection = y < lastY ? MoveDirection.MOVE_UP : MoveDirection.MOVE_DOWN;
    }

    /**
     * Clamps a fade fraction to 0..1 and eases it in, so content fades in late and out early.
     */
    protected float computeAlpha(float fraction) {
        return alphaInterpolator.getInterpolation(Math.min(Math.max(fraction, 0f), 1f));
    }

    /**
     * Picks the release move from the drag direction alone; subclasses weigh in the panel
     * position.
     */
    protected void resolveFinishAction(View container, View panel) {
        if (moveDirection == MoveDirection.MOVE_UP) {
            finishAction = FinishAction.MOVE_UP;
        } else if (moveDirection == MoveDirection.MOVE_DOWN) {
            finishAction = FinishAction.MOVE_DOWN;
        } else {
            finishAction = FinishAction.UNKNOWN;
        }
    }
}
