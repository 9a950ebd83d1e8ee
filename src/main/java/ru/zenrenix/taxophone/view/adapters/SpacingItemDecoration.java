/*
 * Item decoration that adds a fixed gap after the right edge of each item, read once from a
 * dimension resource.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpacingItemDecoration(Context context, int spacingDimenId) {
        spacing = (int) context.getResources().getDimension(spacingDimenId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Every item, the last included, gets only a right offset; the pixel value from
        // getDimension was truncated to an int.
        outRect.set(0, 0, spacing, 0);
    }
}
