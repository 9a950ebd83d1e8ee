/*
 * Binds the user-info activity's top bar, content container and top menu parts, namely its
 * background, layout, and account exit and delete entries, from the source view, and unbind nulls
 * all six fields. Every lookup is required, so the layout must contain all six ids.
 */
package ru.zenrenix.taxophone.ui.user_info;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import butterknife.internal.Utils;

public final class UserInfoActivity_ViewBinding implements Unbinder {
    private UserInfoActivity target;

    public UserInfoActivity_ViewBinding(UserInfoActivity target, View source) {
        this.target = target;
        target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
        target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
        // The background is taken as a plain View, so a view of any class with this id satisfies
        // the lookup.
        target.topMenuBackground = Utils.findRequiredView(source, R.id.top_menu_background, "field 'topMenuBackground'");
        target.topMenuLayout = Utils.findRequiredViewAsType(source, R.id.top_menu_layout, "field 'topMenuLayout'", LinearLayout.class);
        target.menuUserExitTextView =
            Utils.findRequiredViewAsType(source, R.id.top_menu_layout_account_exit, "field 'menuUserExitTextView'", TextView.class);
        target.menuUserDeleteTextView =
            Utils.findRequiredViewAsType(source, R.id.top_menu_layout_account_delete, "field 'menuUserDeleteTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        UserInfoActivity target = this.target;
        // Dropping the activity reference first keeps the binding from holding the activity after
        // unbind.
        this.target = null;
        target.topBarView = null;
        target.container = null;
        target.topMenuBackground = null;
        target.topMenuLayout = null;
        target.menuUserExitTextView = null;
        target.menuUserDeleteTextView = null;
    }
}
