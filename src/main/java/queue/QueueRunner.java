package queue;

import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;

import ui.AnimationStep;

/**
 * Plays two animation queues side by side. Within a queue the steps run one after another: a step
 * starts all its animations, and when the last of them ends its callback runs and the next step
 * starts. The finish callback runs once both queues are done. A null queue counts as empty.
 * A cancelled animation never ends, so its queue stops there.
 */
public class QueueRunner {

    public void run(Queue<AnimationStep> first, Queue<AnimationStep> second,
                    AnimationCallbacks.AnimationCallback onFinish) {
        int[] pending = {2};
        AnimationCallbacks.AnimationCallback onQueueDone = () -> {
            pending[0]--;
            if (pending[0] == 0 && onFinish != null) {
                onFinish.onFinish();
            }
        };
        runNext(first, onQueueDone);
        runNext(second, onQueueDone);
    }

    private void runNext(Queue<AnimationStep> queue, AnimationCallbacks.AnimationCallback onQueueDone) {
        AnimationStep step = queue != null ? queue.poll() : null;
        if (step == null) {
            onQueueDone.onFinish();
            return;
        }

        AnimationCallbacks.AnimationCallback onStepDone = () -> {
            if (step.getCallback() != null) {
                step.getCallback().onFinish();
            }
            runNext(queue, onQueueDone);
        };

        List<AnimationCallbacks> animations = step.getAnimations();
        int[] running = {0};
        if (animations != null) {
            for (AnimationCallbacks animation : animations) {
                if (animation != null) {
                    running[0]++;
                }
            }
        }
        if (running[0] == 0) {
            onStepDone.onFinish();
            return;
        }

        for (AnimationCallbacks animation : animations) {
            if (animation != null) {
                animation.setOnEndListener(() -> {
                    running[0]--;
                    if (running[0] == 0) {
                        onStepDone.onFinish();
                    }
                });
                animation.start();
            }
        }
    }
}
