/*
 * Looks up the top bar and the content container in the given view and stores them in
 * AboutActivity's fields when the binding is built. unbind only drops this binding's reference to
 * the activity, so the fields keep their views, and a second unbind throws.
 */
package ru.zenrenix.taxophone.ui.about;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import butterknife.internal.Utils;

/**
 * AboutActivity shows the tariffs activity layout, so it binds the same top bar and container ids
 * as TariffsActivity_ViewBinding.
 */
public final class AboutActivity_ViewBinding implements Unbinder {
    private AboutActivity target;

    public AboutActivity_ViewBinding(AboutActivity target, View source) {
        this.target = target;
        // findRequiredViewAsType throws if the id is missing or the view has another type, and
        // puts the quoted field label into that message.
        target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
        target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;
    }
}
