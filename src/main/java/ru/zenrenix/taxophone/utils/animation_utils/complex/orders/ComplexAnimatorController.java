/*
 * Builds queues of AnimationStep objects that animate the top and bottom blocks of an order card
 * described by an AnimationOrderState. buildQueue maps an Animation constant to one builder and
 * wraps the caller's listeners into a list. Each builder groups alpha and height animations into
 * ordered steps, and createStep receives the step's index. Most builders first fade the blocks'
 * first children, then resize the blocks. buildCollapseBottomBlock stores the bottom block's
 * height in its view tag, and buildExpandBottomBlock reads it back later, so that pair has to run
 * in that order.
 */
package ru.zenrenix.taxophone.utils.animation_utils.complex.orders;

import android.content.res.Resources;
import android.view.View;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import logging.ErrorLogger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import screen.ScreenUtils;

import animation.AnimationOrderState;

import ui.AnimationStep;
import ui.AnimationScene;

/**
 * Uses screenHeight, topOffset and resources and calls createStep; all of them come from
 * AnimationScene.
 */
public class ComplexAnimatorController extends AnimationScene {

    /**
     * Animation type
     */
    @Keep
    public enum Animation {
        /**
         * Each constant has its own case in buildQueue. CANCEL_EXPAND yields the same steps as
         * ACCELERATE_EXPAND.
         */
        EXPAND, STATUS, SELECT, COLLAPSE, ACCELERATE_EXPAND, ACCELERATE_SEMI_EXPAND, CANCEL_EXPAND, ACCELERATE_COLLAPSE, CHAT_EXPAND,
        COLLAPSE_BOTTOM_BLOCK, EXPAND_BOTTOM_BLOCK
    }

    /**
     * Short collapse: fade out, resize both blocks to their target heights, fade the bottom block in
     */
    private Queue<AnimationStep> buildAccelerateCollapse(AnimationOrderState state, List<AnimationCallbacks.AnimationCallback> listener) {
        // There are three steps, indexed 0 to 2. Only the bottom block's child is faded back in.
        // The top child is left at alpha 0 by this queue.
        Queue<AnimationStep> queue = new LinkedList<>();

        List<AnimationCallbacks> items = new ArrayList<>();
        // getChildAt(0) means each block must be a ViewGroup that already holds its content as its
        // first child.
        items.add(AnimationUtils.createAnimation(state.topBlock.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
        items.add(AnimationUtils.createAnimation(state.bottomBlock.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationStep(items, createStep(listener, 0)));

        items = new ArrayList<>();
        // Both heights start from the current laid-out height and end at targets the caller put in
        // the state. A block already at its target still gets a 150 ms step that changes nothing.
        items.add(AnimationUtils.createAnimation(state.topBlock, AnimationUtils.AnimatedProperty.HEIGHT, state.topBlock.getHeight(), state.topTargetHeight, 150));
        items.add(AnimationUtils.createAnimation(state.bottomBlock, AnimationUtils.AnimatedProperty.HEIGHT, state.bottomBlock.getHeight(), state.bottomTargetHeight, 150));
        queue.offer(new AnimationStep(items, createStep(listener, 1)));

        items = new ArrayList<>();
        items.add(AnimationUtils.createAnimation(state.bottomBlock.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150));
        queue.offer(new AnimationStep(items, createStep(listener, 2)));

        return queue;
    }

    /**
     * Short expand: the top block takes the available height, the bottom block is hidden
     */
    private Queue<AnimationStep> buildAccelerateExpand(AnimationOrderState state, List<AnimationCallbacks.AnimationCallback> listener) {
        Queue<AnimationStep> queue = new LinkedList<>();

        List<AnimationCallbacks> items = new ArrayList<>();
        items.add(AnimationUtils.createAnimation(state.topBlock.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
        items.add(AnimationUtils.createAnimation(state.bottomBlock.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationStep(items, createStep(listener, 0)));

        items = new ArrayList<>();
        // The top block starts from its measured height and grows to screenHeight minus topOffset. For
        // example, 1920 - 200 = 1720, while the bottom block goes to 0.
        items.add(AnimationUtils.createAnimation(state.topBlock, AnimationUtils.AnimatedProperty.HEIGHT, state.topBlock.getMeasuredHeight(), screenHeight - topOffset, 150));
        // The bottom block collapses to 0, so together with the line above the top block takes the
        // whole area below topOffset.
        items.add(AnimationUtils.createAnimation(state.bottomBlock, AnimationUtils.AnimatedProperty.HEIGHT, state.bottomBlock.getHeight(), 0, 150));
        queue.offer(new AnimationStep(items, createStep(listener, 1)));

        return queue;
    }

    /**
     * Accelerated semi-expand: the top block takes a third of the screen size
     */
    private Queue<AnimationStep> buildAccelerateSemiExpand(AnimationOrderState state, List<AnimationCallbacks.AnimationCallback> listener) {
        Queue<AnimationStep> queue = new LinkedList<>();

        List<AnimationCallbacks> items = new ArrayList<>();
        // This variant runs each step in 100 ms instead of the 150 ms used by the other builders.
        items.add(AnimationUtils.createAnimation(state.topBlock.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 100));
        items.add(AnimationUtils.createAnimation(state.bottomBlock.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 100));
        queue.offer(new AnimationStep(items, createStep(listener, 0)));

        items = new ArrayList<>();
        // The target is a third of ScreenUtils.getScreenWidth() using integer division, e.g. 1080
        // / 3 = 360. The bottom block shrinks to 0 at the same time.
        items.add(AnimationUtils.createAnimation(state.topBlock, AnimationUtils.AnimatedProperty.HEIGHT, state.topBlock.getHeight(), ScreenUtils.getScreenWidth() / 3, 100));
        items.add(AnimationUtils.createAnimation(state.bottomBlock, AnimationUtils.AnimatedProperty.HEIGHT, state.bottomBlock.getHeight(), 0, 100));
        queue.offer(new AnimationStep(items, createStep(listener, 1)));

        return queue;
    }

    /**
     * Animation collapse bottom block; its height is kept in the view tag
     */
    private Queue<AnimationStep> buildCollapseBottomBlock(AnimationOrderState state, List<AnimationCallbacks.AnimationCallback> listener) {
        Queue<AnimationStep> queue = new LinkedList<>();

        List<AnimationCallbacks> items = new ArrayList<>();
        items.add(AnimationUtils.createAnimation(state.bottomBlock.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationStep(items, createStep(listener, 0)));

        items = new ArrayList<>();
        // The tag is written before the height animation, while the block still has its full
        // height. The int is boxed to an Integer, which getTagHeight later parses through
        // toString().
        state.bottomBlock.setTag(state.bottomBlock.getHeight());
        // The top block grows by exactly what the bottom block loses, so their total stays the
        // same. For example, top 800 and bottom 400 become 1200 and 0.
        items.add(AnimationUtils.createAnimation(state.topBlock, AnimationUtils.AnimatedProperty.HEIGHT, state.topBlock.getHeight(), state.topBlock.getHeight() + state.bottomBlock.getHeight(), 150));
        items.add(AnimationUtils.createAnimation(state.bottomBlock, AnimationUtils.AnimatedProperty.HEIGHT, state.bottomBlock.getHeight(), 0, 150));
        queue.offer(new AnimationStep(items, createStep(listener, 1)));

        return queue;
    }

    /**
     * Animation expand bottom block back to the height kept in its tag
     */
    private Queue<AnimationStep> buildExpandBottomBlock(AnimationOrderState state, List<AnimationCallbacks.AnimationCallback> listener) {
        Queue<AnimationStep> queue = new LinkedList<>();

        List<AnimationCallbacks> items = new ArrayList<>();
        items.add(AnimationUtils.createAnimation(state.bottomBlock.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationStep(items, createStep(listener, 0)));

        items = new ArrayList<>();
        // If buildCollapseBottomBlock never set the tag, this is 0. The top block then keeps its
        // height and the bottom block animates from 0 to 0.
        final int bottomBlockHeight = getTagHeight(state.bottomBlock);
        // This reverses the collapse. Continuing the example, top 1200 - 400 = 800 while the
        // bottom block grows from 0 to 400.
        items.add(AnimationUtils.createAnimation(state.topBlock, AnimationUtils.AnimatedProperty.HEIGHT, state.topBlock.getHeight(), state.topBlock.getHeight() - bottomBlockHeight, 150));
        items.add(AnimationUtils.createAnimation(state.bottomBlock, AnimationUtils.AnimatedProperty.HEIGHT, 0, bottomBlockHeight, 150));
        queue.offer(new AnimationStep(items, createStep(listener, 1)));

        items = new ArrayList<>();
        // The third step (index 2) fades the bottom content back in only after both heights have
        // settled.
        items.add(AnimationUtils.createAnimation(state.bottomBlock.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150));
        queue.offer(new AnimationStep(items, createStep(listener, 2)));

        return queue;
    }

    /**
     * Expand on cancel, same as the accelerated expand
     */
    private Queue<AnimationStep> buildCancelExpand(AnimationOrderState state, List<AnimationCallbacks.AnimationCallback> listener) {
        // Delegating keeps the steps and their createStep indices identical to ACCELERATE_EXPAND.
        return buildAccelerateExpand(state, listener);
    }

    /**
     * Item height for animation, minus the driver photo and margins when a photo is shown
     */
    private int getItemHeightWithMargins(AnimationOrderState state) {
        int result;

        // With a photo, the photo size and two small margins are removed. Each dimension is
        // truncated to int separately, e.g. 300 - 96 - 8 - 8 = 188. Only buildStatus calls this.
        if (state.hasPhoto) {
            Resources resources = TaxophoneApplication.getApplication().getResources();
            result = state.contentView.getItemHeightForAnimation() -
                    (int) (resources.getDimension(R.dimen.driver_photo_size)) -
                    (int) (resources.getDimension(R.dimen.small_margin)) -
                    (int) (resources.getDimension(R.dimen.small_margin));
        } else {
            result = state.contentView.getItemHeightForAnimation();
        }

        return result;
    }

    /**
     * Animation collapse-expand for chat: the top block is hidden, the bottom block takes the height
     */
    private Queue<AnimationStep> buildChatExpand(AnimationOrderState state, List<AnimationCallbacks.AnimationCallback> listener) {
        Queue<AnimationStep> queue = new LinkedList<>();

        List<AnimationCallbacks> items = new ArrayList<>();
        items.add(AnimationUtils.createAnimation(state.topBlock.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
        items.add(AnimationUtils.createAnimation(state.bottomBlock.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationStep(items, createStep(listener, 0)));

        items = new ArrayList<>();
        // The top block shrinks from its measured height to 0. The bottom block grows to the full
        // screenHeight, and topOffset is not subtracted here, unlike the expand builders.
        items.add(AnimationUtils.createAnimation(state.topBlock, AnimationUtils.AnimatedProperty.HEIGHT, state.topBlock.getMeasuredHeight(), 0, 150));
        items.add(AnimationUtils.createAnimation(state.bottomBlock, AnimationUtils.AnimatedProperty.HEIGHT, state.bottomBlock.getHeight(), screenHeight, 150));
        queue.offer(new AnimationStep(items, createStep(listener, 1)));

        return queue;
    }

    /**
     * Get queue of animation steps with listeners for the given animation type
     */
    public Queue<AnimationStep> buildQueue(AnimationOrderState state, Animation animationType, AnimationCallbacks.AnimationCallback... listeners) {
        // The listeners are wrapped as an unmodifiable list. Each step passes its position in the
        // queue to createStep.
        List<AnimationCallbacks.AnimationCallback> listenerList = Collections.unmodifiableList(Arrays.asList(listeners));
        // Each case assigns a fresh queue from one builder. A null animationType makes the switch
        // throw a NullPointerException before any builder runs.
        Queue<AnimationStep> animationQueue;

        switch (animationType) {
            case EXPAND:
                animationQueue = buildExpand(state, listenerList);
                break;
            case STATUS:
                animationQueue = buildStatus(state, listenerList);
                break;
            case SELECT:
                animationQueue = buildSelect(state, listenerList);
                break;
            case COLLAPSE:
                animationQueue = buildCollapse(state, listenerList);
                break;
            case ACCELERATE_EXPAND:
                animationQueue = buildAccelerateExpand(state, listenerList);
                break;
            case ACCELERATE_SEMI_EXPAND:
                animationQueue = buildAccelerateSemiExpand(state, listenerList);
                break;
            case CANCEL_EXPAND:
                animationQueue = buildCancelExpand(state, listenerList);
                break;
            case ACCELERATE_COLLAPSE:
                animationQueue = buildAccelerateCollapse(state, listenerList);
                break;
            case CHAT_EXPAND:
                animationQueue = buildChatExpand(state, listenerList);
                break;
            case EXPAND_BOTTOM_BLOCK:
                animationQueue = buildExpandBottomBlock(state, listenerList);
                break;
            case COLLAPSE_BOTTOM_BLOCK:
                animationQueue = buildCollapseBottomBlock(state, listenerList);
                break;
            default:
                // This is not reached by the current constants. If it were, the caller would
                // receive an empty queue, no animation would run and no listener would be
                // attached.
                animationQueue = new LinkedList<>();
                break;
        }

        return animationQueue;
    }

    /**
     * Animation alpha fade show/hide
     */
    public Queue<AnimationStep> buildAlphaFade(AnimationOrderState state, boolean show, AnimationCallbacks.AnimationCallback listener) {
        // The result always holds one step. Its listener is passed straight to AnimationStep
        // instead of going through createStep.
        final Queue<AnimationStep> queue = new LinkedList<>();
        final List<AnimationCallbacks> items = new ArrayList<>();
        AnimationCallbacks animation = null;

        if (show) {
            // A fade is created only when the view is not already at the target alpha. It always
            // starts from the opposite extreme, so a view at alpha 0.5 jumps to 0 and then fades
            // in over 400 ms.
            if (state.fadeView.getAlpha() < 1) {
                animation = AnimationUtils.createAnimation(state.fadeView, AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 400);
            }
        } else {
            // The hide branch mirrors the show branch. It animates from 1 to 0 only while some
            // alpha remains.
            if (state.fadeView.getAlpha() > 0) {
                animation = AnimationUtils.createAnimation(state.fadeView, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 400);
            }
        }

        items.add(animation);
        queue.offer(new AnimationStep(items, listener));

        return queue;
    }

    /**
     * Animation collapse order
     */
    public Queue<AnimationStep> buildCollapse(AnimationOrderState state, List<AnimationCallbacks.AnimationCallback> listener) {
        Queue<AnimationStep> queue = new LinkedList<>();

        // infoView is optional. When it is null, the queue begins with the height step, which is
        // still indexed 1.
        if (state.infoView != null) {
            List<AnimationCallbacks> items = new ArrayList<>();
            items.add(AnimationUtils.createAnimation(state.infoView, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            queue.offer(new AnimationStep(items, createStep(listener, 0)));
        }

        List<AnimationCallbacks> items = new ArrayList<>();
        // The target is the info text height, plus the normal margin when hasNormalMargin is set,
        // e.g. 120 + 16 = 136. The animation starts from the measured height, not the laid-out
        // height.
        items.add(AnimationUtils.createAnimation(state.topBlock, AnimationUtils.AnimatedProperty.HEIGHT, state.topBlock.getMeasuredHeight(),
                state.contentView.getInfoTextHeight() + (state.hasNormalMargin
                        ? (int) (resources.getDimension(R.dimen.normal_margin)) : 0), 150));
        queue.offer(new AnimationStep(items, createStep(listener, 1)));

        return queue;
    }

    /**
     * Animation expand order
     */
    public Queue<AnimationStep> buildExpand(AnimationOrderState state, List<AnimationCallbacks.AnimationCallback> listener) {
        Queue<AnimationStep> queue = new LinkedList<>();

        // When infoView is null, the fade step is skipped, but the height step below still passes
        // index 1 to createStep. Callback indices therefore do not shift.
        if (state.infoView != null) {
            List<AnimationCallbacks> items = new ArrayList<>();
            items.add(AnimationUtils.createAnimation(state.infoView, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
            queue.offer(new AnimationStep(items, createStep(listener, 0)));
        }

        List<AnimationCallbacks> items = new ArrayList<>();
        // The top block fills the space left between topOffset and the bottom block, e.g. 1920 -
        // 200 - 400 = 1320.
        items.add(AnimationUtils.createAnimation(state.topBlock, AnimationUtils.AnimatedProperty.HEIGHT, state.topBlock.getMeasuredHeight(),
                screenHeight - topOffset - state.bottomBlock.getMeasuredHeight(), 150));
        queue.offer(new AnimationStep(items, createStep(listener, 1)));

        return queue;
    }

    /**
     * Get tag value as an int, 0 if absent or not a number
     */
    public int getTagHeight(View view) {
        // The result stays 0 when there is no tag or when the tag text is not an integer. A parse
        // failure is logged through ErrorLogger and not rethrown.
        int result = 0;
        final Object tag = view.getTag();

        if (tag != null) {
            try {
                // The tag is parsed as text, so both an Integer 400 and the string "400" yield
                // 400.
                result = Integer.parseInt(tag.toString());
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }

        return result;
    }

    /**
     * Animation select order
     */
    public Queue<AnimationStep> buildSelect(AnimationOrderState state, List<AnimationCallbacks.AnimationCallback> listener) {
        Queue<AnimationStep> queue = new LinkedList<>();

        List<AnimationCallbacks> items = new ArrayList<>();
        // The text info view is faded first. The next step then removes its height, so the content
        // disappears before the layout shrinks.
        items.add(AnimationUtils.createAnimation(state.contentView.getTextInfoView(), AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationStep(items, createStep(listener, 0)));

        items = new ArrayList<>();
        // In step 1 the text info view collapses from its current height to 0 together with the
        // top block's resize.
        items.add(AnimationUtils.createAnimation(state.contentView.getTextInfoView(), AnimationUtils.AnimatedProperty.HEIGHT, state.contentView.getTextInfoView().getHeight(), 0, 150));
        // In selection mode the top block shrinks to the selection item height. Otherwise it
        // shrinks to the info text height.
        items.add(AnimationUtils.createAnimation(state.topBlock, AnimationUtils.AnimatedProperty.HEIGHT, state.topBlock.getMeasuredHeight(),
                state.isSelectionMode ? state.contentView.getItemHeightForSelection() : state.contentView.getInfoTextHeight(), 150));
        queue.offer(new AnimationStep(items, createStep(listener, 1)));

        return queue;
    }

    /**
     * Animation on order status change
     */
    public Queue<AnimationStep> buildStatus(AnimationOrderState state, List<AnimationCallbacks.AnimationCallback> listener) {
        Queue<AnimationStep> queue = new LinkedList<>();

        List<AnimationCallbacks> items = new ArrayList<>();
        // Step 0 fades infoView out. Step 1 then resizes the top block from its current height to
        // the height computed by getItemHeightWithMargins.
        items.add(AnimationUtils.createAnimation(state.infoView, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationStep(items, createStep(listener, 0)));

        items = new ArrayList<>();
        // Here the start value is getHeight(), the laid-out height, whereas buildSelect and
        // buildCollapse start from getMeasuredHeight().
        items.add(AnimationUtils.createAnimation(state.topBlock, AnimationUtils.AnimatedProperty.HEIGHT, state.topBlock.getHeight(), getItemHeightWithMargins(state), 150));
        queue.offer(new AnimationStep(items, createStep(listener, 1)));

        return queue;
    }
}
