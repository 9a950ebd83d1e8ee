package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import drag.DragListener;
import drag.DragTouchState;

/**
 * Drags the middle panel open over the space between the top of the root and the bottom view.
 * While it grows the top view fades out and the background fades in; on release the listener
 * hears whether the panel passed half way (expanded) or not (collapsed).
 */
public class PanelController {

    private static final int COLLAPSED_HEIGHT = 0;

    private View draggedView;
    private float startY;
    private int startHeight;
    private boolean dragging;

    /**
     * The view faded by the last drag, or null before the first one.
     */
    public View getDraggedView() {
        return draggedView;
    }

    public int getCollapsedHeight() {
        return COLLAPSED_HEIGHT;
    }

    public void resetDragState(View container) {
        dragging = false;
        container.setTranslationY(0f);
    }

    public void handleDrag(DragTouchState state, DragListener listener) {
        MotionEvent event = state.event;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedView = state.topView;
                startY = event.getRawY();
                startHeight = state.middleView.getHeight();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    dragging = true;
                    listener.onDragStarted();
                }
                int maxHeight = getExpandedHeight(state);
                int height = startHeight + (int) (startY - event.getRawY());
                height = Math.max(COLLAPSED_HEIGHT, Math.min(maxHeight, height));
                AnimationUtils.setHeight(state.middleView, height);
                float fraction = maxHeight > 0 ? height / (float) maxHeight : 0f;
                state.backgroundView.setAlpha(fraction);
                draggedView.setAlpha(1f - fraction);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (state.middleView.getHeight() > getExpandedHeight(state) / 2) {
                        listener.onExpanded();
                    } else {
                        listener.onCollapsed();
                    }
                }
                dragging = false;
                break;
        }
    }

    public void expand(View container) {
        AnimationUtils.setHeight(container, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void collapse(View container) {
        AnimationUtils.setHeight(container, COLLAPSED_HEIGHT);
    }

    private int getExpandedHeight(DragTouchState state) {
        return state.rootView.getHeight() - state.bottomView.getHeight();
    }
}
