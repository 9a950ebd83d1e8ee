package animation;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;

/**
 * What the order sheet animations work on: the sheet's views, the touch being handled and the
 * flags and heights that decide how far the sheet moves.
 */
public class AnimationOrderState {

    public View rootView;
    public View sheetView;
    public View bottomView;
    public View dimView;
    public View cornerView;
    public View fadingView;
    public View fadeView;
    public View infoView;
    public ViewGroup topBlock;
    public ViewGroup bottomBlock;
    public OrderContentView contentView;
    public MotionEvent motionEvent;
    public String orderStatus;
    public boolean hasOrder;
    public boolean hasPhoto;
    public boolean isStateMode;
    public boolean isItemMode;
    public boolean isSelectionMode;
    public boolean keepHeight;
    public boolean addCornerRadius;
    public boolean addMediumMargin;
    public boolean hasNormalMargin;
    public int minBottomHeight;
    public int topTargetHeight;
    public int bottomTargetHeight;
}
