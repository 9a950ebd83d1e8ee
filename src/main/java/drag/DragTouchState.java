package drag;

import android.view.MotionEvent;
import android.view.View;

/**
 * One touch of a drag gesture on a sliding panel: the event and the views the drag moves.
 */
public class DragTouchState {

    public View rootView;
    public View draggableView;
    public View topView;
    public View middleView;
    public View bottomView;
    public View backgroundView;
    public MotionEvent event;
}
