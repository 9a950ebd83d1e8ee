/*
 * Wires a TariffsActivity's top bar and content container from the source view via required
 * lookups, where the view found under standard_top_bar must be a TopBarView or the lookup throws;
 * unbind clears both fields and drops the activity reference.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import butterknife.internal.Utils;

public final class TariffsActivity_ViewBinding implements Unbinder {
    private TariffsActivity target;

    public TariffsActivity_ViewBinding(TariffsActivity target, View source) {
        this.target = target;
        target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
        target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        TariffsActivity target = this.target;
        this.target = null;
        target.topBarView = null;
        target.container = null;
    }
}
