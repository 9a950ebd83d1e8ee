package transitions;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionSet;

/**
 * Moves and resizes the views of a layout change while views that appear or go away fade.
 */
public class LayoutChangeTransition extends TransitionSet {

    public LayoutChangeTransition() {
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds());
        addTransition(new Fade());
    }
}
