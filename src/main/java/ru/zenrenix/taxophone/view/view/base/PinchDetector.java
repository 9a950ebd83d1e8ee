/*
 * Tracks whether a pinch is in progress and reports its start, its moves and its end to one
 * listener. A pinch starts when a second finger goes down. While it lasts, each move reports the
 * straight-line distance between the pointers at indices 0 and 1, with the event time. It ends
 * when lifting a finger leaves fewer than two, or on the last finger up or a cancel.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.view.MotionEvent;

/**
 * Follows a two-finger pinch and reports the distance between the first two fingers on every move.
 */
public class PinchDetector {

    public interface Listener {
        /**
         * Optional hook; only the moves must be handled.
         */
        default void onPinchStart() {
        }

        void onPinch(Event event);

        default void onPinchEnd() {
        }
    }

    public static class Event {
        private final long timestamp;
        private final float distance;

        /**
         * Package-private so other detectors in this package, such as TouchHandler, can report
         * distances in the same form.
         */
        Event(long timestamp, float distance) {
            this.timestamp = timestamp;
            this.distance = distance;
        }

        public long getTimestamp() {
            return timestamp;
        }

        /**
         * The distance between the fingers in pixels.
         */
        public float getDistance() {
            return distance;
        }
    }

    private final Listener listener;
    /**
     * Guards against starting twice when a third finger lands, and against ending twice.
     */
    private boolean pinching;

    public PinchDetector(Listener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!pinching && event.getPointerCount() >= 2) {
                    pinching = true;
                    listener.onPinchStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() >= 2) {
                    float dx = event.getX(0) - event.getX(1);
                    float dy = event.getY(0) - event.getY(1);
                    listener.onPinch(new Event(event.getEventTime(), (float) Math.hypot(dx, dy)));
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // A pointer-up event still counts the finger being lifted, so a count of 2 means
                // one finger will remain. Going from three fingers to two keeps the pinch going.
                if (pinching && event.getPointerCount() <= 2) {
                    pinching = false;
                    listener.onPinchEnd();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pinching) {
                    pinching = false;
                    listener.onPinchEnd();
                }
                break;
            default:
                break;
        }
        // Always consumes the event, whether or not it belonged to a pinch.
        return true;
    }
}
