package panelqueue;

import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;

import ui.AnimationStep;

/**
 * Builds the animation queues that switch the bundles screen's panels (top, middle and bottom
 * containers of the root) between display modes. A null callback means nothing to run after
 * that step.
 */
public class QueueBuilder {

    private static final int DURATION = 150;

    private View topContainer;
    private View middleContainer;
    private View bottomContainer;
    private int rootHeight;

    public QueueBuilder(View root) {
        setup(root);
    }

    /**
     * Reads the panels and the root's height; again after layout, once the sizes are real.
     */
    public void setup(View root) {
        topContainer = root.findViewById(R.id.top_container);
        middleContainer = root.findViewById(R.id.middle_container);
        bottomContainer = root.findViewById(R.id.bottom_container);
        rootHeight = root.getHeight();
    }

    /**
     * Fades the top and middle panels out, the bottom one too when hideBottom.
     */
    public Queue<AnimationStep> createHideQueue(boolean hideBottom, AnimationCallbacks.AnimationCallback onHidden) {
        List<AnimationCallbacks> animations = new ArrayList<>();
        animations.add(AnimationUtils.createAnimation(topContainer, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, DURATION));
        animations.add(AnimationUtils.createAnimation(middleContainer, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, DURATION));
        if (hideBottom) {
            animations.add(AnimationUtils.createAnimation(bottomContainer, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, DURATION));
        }
        Queue<AnimationStep> queue = new LinkedList<>();
        queue.offer(new AnimationStep(animations, onHidden));
        return queue;
    }

    public Queue<AnimationStep> createDefaultQueue() {
        return createHideQueue(false, null);
    }

    /**
     * Resizes the middle panel for the mode (NONE closes it, STATE opens it to half the screen,
     * ATTRS over all the space above the bottom panel), then runs afterResize; then fades the
     * top and middle panels in and runs afterShow.
     */
    public Queue<AnimationStep> createQueue(BundlesStatusActivity.DisplayMode mode,
                                            AnimationCallbacks.AnimationCallback afterResize,
                                            AnimationCallbacks.AnimationCallback afterShow) {
        int targetHeight;
        if (mode == BundlesStatusActivity.DisplayMode.STATE) {
            targetHeight = rootHeight / 2;
        } else if (mode == BundlesStatusActivity.DisplayMode.ATTRS) {
            targetHeight = rootHeight - bottomContainer.getHeight();
        } else {
            targetHeight = 0;
        }

        Queue<AnimationStep> queue = new LinkedList<>();
        List<AnimationCallbacks> resize = new ArrayList<>();
        resize.add(AnimationUtils.createAnimation(middleContainer, AnimationUtils.AnimatedProperty.HEIGHT,
                middleContainer.getHeight(), targetHeight, DURATION));
        queue.offer(new AnimationStep(resize, afterResize));

        List<AnimationCallbacks> show = new ArrayList<>();
        show.add(AnimationUtils.createAnimation(topContainer, AnimationUtils.AnimatedProperty.ALPHA, 0, 1, DURATION));
        show.add(AnimationUtils.createAnimation(middleContainer, AnimationUtils.AnimatedProperty.ALPHA, 0, 1, DURATION));
        queue.offer(new AnimationStep(show, afterShow));
        return queue;
    }
}
