package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;

import drag.DragListener;

/**
 * Resizes a detail view between its minimum and maximum height as the finger drags its handle,
 * fading a background with it. On release the view settles at one end and the listener hears
 * which.
 */
public class DragHelper {

    public enum DragAnchor {
        TOP_POSITION,
        BOTTOM_POSITION
    }

    /**
     * One touch event of a drag and the views it moves. The anchor tells where the view started:
     * at the top (expanded) or at the bottom (collapsed).
     */
    public static class DragPosition {
        public final MotionEvent event;
        public final int draggableTop;
        public final int minSize;
        public final int maxSize;
        public final View detailView;
        public final View draggableView;
        public final View backgroundView;
        public final DragAnchor anchor;

        public DragPosition(MotionEvent event, int draggableTop, int minSize, int maxSize, View detailView,
                            View draggableView, View backgroundView, DragAnchor anchor) {
            this.event = event;
            this.draggableTop = draggableTop;
            this.minSize = minSize;
            this.maxSize = maxSize;
            this.detailView = detailView;
            this.draggableView = draggableView;
            this.backgroundView = backgroundView;
            this.anchor = anchor;
        }
    }

    private static final int SETTLE_DURATION = 150;

    private DragListener listener;
    private float startY;
    private int startHeight;
    private boolean dragging;

    public void setListener(DragListener listener) {
        this.listener = listener;
    }

    /**
     * A null position is ignored.
     */
    public void drag(DragPosition position) {
        if (position == null) {
            return;
        }
        MotionEvent event = position.event;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getRawY();
                startHeight = position.detailView.getHeight();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    dragging = true;
                    if (listener != null) {
                        listener.onDragStarted();
                    }
                }
                // Moving the finger up grows the view.
                int height = startHeight + (int) (startY - event.getRawY());
                height = Math.max(position.minSize, Math.min(position.maxSize, height));
                AnimationUtils.setHeight(position.detailView, height);
                if (position.backgroundView != null && position.maxSize > position.minSize) {
                    position.backgroundView.setAlpha((height - position.minSize) / (float) (position.maxSize - position.minSize));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    settle(position);
                }
                dragging = false;
                break;
        }
    }

    /**
     * A view that started expanded collapses once dragged down past a quarter of its range; one
     * that started collapsed expands once dragged up past a quarter.
     */
    private void settle(DragPosition position) {
        int height = position.detailView.getHeight();
        int quarter = (position.maxSize - position.minSize) / 4;
        boolean expand = position.anchor == DragAnchor.TOP_POSITION
                ? height > position.maxSize - quarter
                : height > position.minSize + quarter;
        int target = expand ? position.maxSize : position.minSize;

        AnimationCallbacks animation = AnimationUtils.createAnimation(position.detailView,
                AnimationUtils.AnimatedProperty.HEIGHT, height, target, SETTLE_DURATION);
        animation.setOnEndListener(() -> {
            if (position.backgroundView != null) {
                position.backgroundView.setAlpha(expand ? 1f : 0f);
            }
            if (listener == null) {
                return;
            }
            if (expand) {
                listener.onExpanded();
            } else {
                listener.onCollapsed();
            }
        });
        animation.start();
    }
}
