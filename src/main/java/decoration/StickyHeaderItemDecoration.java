package decoration;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the header of the topmost visible section over the top of the list. When the next
 * section's header reaches it, the drawn header is pushed up by it.
 */
public class StickyHeaderItemDecoration extends RecyclerView.ItemDecoration {
    private final StickyHeaderInterface listener;

    /**
     * Implemented by the adapter: which rows are headers, and how a header looks.
     */
    public interface StickyHeaderInterface {
        /**
         * The position of the header of the section the item belongs to.
         */
        int getHeaderPositionForItem(int itemPosition);

        int getHeaderLayout(int headerPosition);

        void bindHeaderData(View header, int headerPosition);

        boolean isHeader(int itemPosition);
    }

    public StickyHeaderItemDecoration(StickyHeaderInterface listener) {
        this.listener = listener;
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);

        View topChild = parent.getChildAt(0);
        if (topChild == null) {
            return;
        }
        int topChildPosition = parent.getChildAdapterPosition(topChild);
        if (topChildPosition == RecyclerView.NO_POSITION) {
            return;
        }

        int headerPosition = listener.getHeaderPositionForItem(topChildPosition);
        if (!listener.isHeader(headerPosition)) {
            return;
        }
        View header = createHeader(parent, headerPosition);

        View contactChild = findChildInContact(parent, header.getBottom());
        if (contactChild != null && listener.isHeader(parent.getChildAdapterPosition(contactChild))) {
            drawPushedHeader(canvas, header, contactChild);
        } else {
            drawHeader(canvas, header);
        }
    }

    private View createHeader(RecyclerView parent, int headerPosition) {
        View header = LayoutInflater.from(parent.getContext())
                .inflate(listener.getHeaderLayout(headerPosition), parent, false);
        listener.bindHeaderData(header, headerPosition);

        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);
        header.measure(childWidthSpec, childHeightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }

    private void drawHeader(Canvas canvas, View header) {
        header.draw(canvas);
    }

    private void drawPushedHeader(Canvas canvas, View header, View nextHeader) {
        canvas.save();
        canvas.translate(0, nextHeader.getTop() - header.getHeight());
        header.draw(canvas);
        canvas.restore();
    }

    /**
     * The child whose top edge is above the given line and whose bottom edge is below it.
     */
    private View findChildInContact(RecyclerView parent, int contactPoint) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getBottom() > contactPoint && child.getTop() <= contactPoint) {
                return child;
            }
        }
        return null;
    }
}
