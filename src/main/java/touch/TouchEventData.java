package touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * One touch on the main menu handed to the drag animator: the event, the views the drag moves and
 * which parts of the menu it reveals.
 */
public class TouchEventData {

    public MotionEvent event;
    public MotionEvent motionEvent;
    public boolean isExpanded;
    public boolean showAdditional;
    public View listView;
    public View menuView;
    public View secondaryView;
    public View tertiaryView;
    public View preScreenView;
    public View crewTypesView;
    public View bottomMenuView;
}
