package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/**
 * Swaps two stacked views on screen: each slides to the other's place, then both jump back and the
 * end action swaps their content.
 */
public class TransitionHelper {

    private static final int SWAP_DURATION = 200;

    public void animateSwap(View first, View second, Runnable onEnd) {
        float distance = second.getY() - first.getY();
        first.animate().translationY(distance).setDuration(SWAP_DURATION).start();
        second.animate().translationY(-distance).setDuration(SWAP_DURATION)
                .withEndAction(() -> {
                    first.setTranslationY(0f);
                    second.setTranslationY(0f);
                    onEnd.run();
                })
                .start();
    }
}
