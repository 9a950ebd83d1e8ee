package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tells whether a gesture is a vertical swipe. Once the finger has moved past the touch slop,
 * mostly up or down, the direction is reported once for the gesture.
 */
public abstract class SwipeDetector {

    public enum SwipeDirection {
        UP,
        DOWN,
        NOT_DETECTED
    }

    private final int touchSlop;
    private float startX;
    private float startY;
    private boolean detected;

    public SwipeDetector(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public abstract void onSwipeDetected(SwipeDirection direction);

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getRawX();
                startY = event.getRawY();
                detected = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!detected) {
                    float dx = event.getRawX() - startX;
                    float dy = event.getRawY() - startY;
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                        detected = true;
                        onSwipeDetected(dy < 0 ? SwipeDirection.UP : SwipeDirection.DOWN);
                    }
                }
                break;
            default:
                break;
        }
    }
}
