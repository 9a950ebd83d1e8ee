/*
 * Wraps a requirements list and can lock it. setSelectable fades the list and, through
 * onInterceptTouchEvent, keeps touches from reaching it, while updateView has the list refresh.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.MotionEvent;

import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The order options of the main menu; while not selectable they are shown faded and take no
 * touches.
 */
public class MenuOptionsView extends BaseView {

    private final MenuSelectRequirementsListView optionsList;
    private boolean selectable = true;

    public MenuOptionsView(Context context) {
        super(context);
        optionsList = new MenuSelectRequirementsListView(context);
        addView(optionsList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        optionsList.setAlpha(selectable ? 1f : 0.45f);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true while not selectable takes every touch from the list before it reaches
        // any row.
        return !selectable || super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void updateView() {
        optionsList.refresh();
    }
}
