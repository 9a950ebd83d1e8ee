package touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * One touch on the main menu handed to the drag animator: the event, the views the drag moves and
 * which parts of the menu it reveals.
 */
public class TouchEventData {

    public MotionEvent event;
    public boolean isExpanded;
    public boolean showAdditional;
    /**
     * The crew types view, faded with the drag.
     */
    public View listView;
    /**
     * The bottom menu, faded with the drag and shown with additional content.
     */
    public View menuView;
    /**
     * The pre-screen view.
     */
    public View secondaryView;
}
