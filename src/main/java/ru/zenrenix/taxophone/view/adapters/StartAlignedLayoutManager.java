/*
 * Linear layout manager whose smooth scrolls align the start of the target item with the start of
 * the list.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class StartAlignedLayoutManager extends LinearLayoutManager {
    private static class StartSmoothScroller extends LinearSmoothScroller {
        StartSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // snapPreference is ignored; a view starting at 300 px in a box starting at 0 gives
            // -300, moving it back to the start edge.
            return boxStart - viewStart;
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Same speed as CustomLayoutManager: 50 ms per inch, about 0.11 ms per pixel at 440
            // dpi.
            return 50f / displayMetrics.densityDpi;
        }
    }

    public StartAlignedLayoutManager(Context context) {
        super(context);
    }

    public StartAlignedLayoutManager(Context context, AttributeSet attrs,
                                int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller scroller = new StartSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
