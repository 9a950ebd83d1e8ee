package ru.zenrenix.taxophone.view.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Item offsets for the app's lists.
 */
public class ItemDecorations {

    /**
     * Pads every item on both sides by the horizontal padding and below by the vertical one; the
     * first item is also padded above, so the gaps between items are even.
     */
    public static class PaddingItemDecoration extends RecyclerView.ItemDecoration {
        private final int horizontal;
        private final int vertical;

        public PaddingItemDecoration(int horizontal, int vertical) {
            this.horizontal = horizontal;
            this.vertical = vertical;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int top = parent.getChildAdapterPosition(view) == 0 ? vertical : 0;
            outRect.set(horizontal, top, horizontal, vertical);
        }
    }
}
