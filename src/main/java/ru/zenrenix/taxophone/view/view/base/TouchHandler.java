package ru.zenrenix.taxophone.view.view.base;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * One-finger zoom: a double tap held down and dragged. Dragging down grows the reported distance
 * and dragging up shrinks it, in the same terms as {@link PinchDetector.Event}, so a zoom can be
 * taken from the ratio of two distances. A double tap lifted without dragging is reported as such.
 */
public class TouchHandler {

    public interface Listener {
        void onZoomStart();

        void onZoom(PinchDetector.Event event);

        /**
         * The second tap of a double tap was lifted without dragging.
         */
        void onDoubleTap();
    }

    /**
     * The distance reported at the start of the drag; a drag of this many pixels doubles it.
     */
    private static final float BASE_DISTANCE = 300f;

    private Listener listener;
    private long lastTapTime;
    private float lastTapX;
    private float lastTapY;
    private float startY;
    private boolean zooming;
    private boolean dragged;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int slop = ViewConfiguration.getDoubleTapSlop();
                boolean inTime = event.getEventTime() - lastTapTime <= ViewConfiguration.getDoubleTapTimeout();
                boolean near = Math.abs(event.getX() - lastTapX) < slop && Math.abs(event.getY() - lastTapY) < slop;
                if (inTime && near) {
                    zooming = true;
                    dragged = false;
                    startY = event.getY();
                    if (listener != null) {
                        listener.onZoomStart();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (zooming && Math.abs(event.getY() - startY) >= ViewConfiguration.getDoubleTapSlop()) {
                    dragged = true;
                }
                if (zooming && listener != null) {
                    float distance = Math.max(1f, BASE_DISTANCE + event.getY() - startY);
                    listener.onZoom(new PinchDetector.Event(event.getEventTime(), distance));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!zooming) {
                    lastTapTime = event.getEventTime();
                    lastTapX = event.getX();
                    lastTapY = event.getY();
                } else {
                    lastTapTime = 0;
                    if (!dragged && listener != null) {
                        listener.onDoubleTap();
                    }
                }
                zooming = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelGesture();
                break;
            default:
                break;
        }
    }

    /**
     * Drops the gesture in progress and the remembered first tap.
     */
    public void cancelGesture() {
        zooming = false;
        lastTapTime = 0;
    }
}
