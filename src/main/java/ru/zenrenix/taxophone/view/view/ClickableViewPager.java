/*
 * Adds a single-tap callback to a view pager. Every touch event is fed to a GestureDetector, and a
 * confirmed single tap calls the listener with this pager.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ClickableViewPager extends CustomViewPager {

    private OnViewPagerClickListener listener;

    public interface OnViewPagerClickListener {
        void onViewPagerClick(ViewPager v);
    }

    public ClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupGestureDetector();
    }

    private void setupGestureDetector() {

        final GestureDetector detector = new GestureDetector(getContext(), new SingleTapListener());

        // Returning false leaves the event unconsumed by this listener, so the pager still
        // receives it and swiping keeps working.
        setOnTouchListener((v, event) -> {
            detector.onTouchEvent(event);
            return false;
        });
    }

    public void setOnViewPagerClickListener(OnViewPagerClickListener listener) {
        this.listener = listener;
    }

    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Fires only after the detector has ruled out a double tap, so a quick second tap
         * suppresses it. With no listener set, taps are ignored.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            if (listener != null) {
                listener.onViewPagerClick(ClickableViewPager.this);
            }

            return true;
        }
    }
}
