package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The crew choice page of the main menu. Its pages report how their content can scroll through
 * {@link CrewSelectionListener}, so the menu around them knows when to drag instead.
 */
public class CrewSelectionView extends BaseView {

    public interface CrewSelectionListener {
        void onScrolled(boolean canScrollDown, boolean canScrollUp);
    }

    public CrewSelectionView(Context context) {
        super(context);
    }

    public CrewSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
