package markerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

/**
 * A map marker drawn from views: the descriptor's layout with its image views stacked over it,
 * the first at the bottom. Maps draw the marker into a bitmap, so it is sized to its content.
 */
public class MarkerView extends FrameLayout {

    private int rootLayoutRes;
    private List<ImageView> imageViews;

    public MarkerView(Context context) {
        super(context);
    }

    public void setRootViewLayoutResource(int rootLayoutRes) {
        this.rootLayoutRes = rootLayoutRes;
    }

    public void setImageViewDrawable(List<ImageView> imageViews) {
        this.imageViews = imageViews;
    }

    /**
     * Builds the marker from the layout and the image views set before.
     */
    public void initViews() {
        removeAllViews();
        if (rootLayoutRes != 0) {
            LayoutInflater.from(getContext()).inflate(rootLayoutRes, this, true);
        }
        if (imageViews != null) {
            for (ImageView imageView : imageViews) {
                if (imageView == null) {
                    continue;
                }
                // A descriptor keeps its views, so a view may still sit in an earlier marker.
                if (imageView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) imageView.getParent()).removeView(imageView);
                }
                addView(imageView);
            }
        }
    }

    /**
     * Measures and lays the marker out at the size of its content.
     */
    public void refresh() {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }
}
