/*
 * Declares the two hooks that every subclass must supply, refreshItems and setActive, and passes
 * both constructor forms unchanged to BaseView.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import ru.zenrenix.taxophone.view.view.base.BaseView;

// Базовый вид пункта меню, который может быть активным
public abstract class ActivatableMenuView extends BaseView {

    public ActivatableMenuView(Context context) {
        super(context);
    }

    public ActivatableMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void refreshItems();
    public abstract void setActive(boolean isActive);

}
