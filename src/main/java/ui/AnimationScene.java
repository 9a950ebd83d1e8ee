package ui;

import android.content.res.Resources;

import java.util.List;
import java.util.Queue;

import queue.QueueRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;

import screen.ScreenUtils;

/**
 * Plays screen transitions built as animation queues. Subclasses build the queues; each step's
 * callback is picked from the caller's list by the step's place in the queue.
 */
public class AnimationScene {
    protected final Resources resources = TaxophoneApplication.getApplication().getResources();
    protected final int screenHeight = ScreenUtils.getScreenHeight();
    /**
     * Room kept above a fully grown panel: the status bar and the small header.
     */
    protected final int topOffset = ScreenUtils.getStatusBarHeight()
            + (int) resources.getDimension(R.dimen.header_view_height_small);

    private final QueueRunner runner = new QueueRunner();

    /**
     * Runs the transition queue and the panel queue side by side, then the finish callback.
     */
    public void play(Queue<AnimationStep> transitionQueue, Queue<AnimationStep> panelQueue,
                     AnimationCallbacks.AnimationCallback onFinish) {
        runner.run(transitionQueue, panelQueue, onFinish);
    }

    /**
     * The callback for the step at index, or null when the list is null or shorter.
     */
    protected AnimationCallbacks.AnimationCallback createStep(
            List<AnimationCallbacks.AnimationCallback> callbacks, int index) {
        return callbacks != null && index < callbacks.size() ? callbacks.get(index) : null;
    }
}
