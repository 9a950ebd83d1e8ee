package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

public class AnimationHelper {

    private AnimationHelper() {
    }

    /**
     * The height the view wants at its width, the height a height animation should end at.
     */
    public static int getTargetHeight(View view) {
        return AnimationUtils.getViewHeight(view);
    }
}
