/*
 * Fills the settings activity's top bar and content container fields from the source view tree and
 * nulls them in unbind; both lookups are required and type-checked.
 */
package ru.zenrenix.taxophone.ui.settings;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import butterknife.internal.Utils;

public final class SettingsActivity_ViewBinding implements Unbinder {

  private SettingsActivity target;

  public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
    this.target = target;
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    // target is nulled before the fields, so unbind runs once per binding.
    SettingsActivity target = this.target;
    this.target = null;
    target.topBarView = null;
    target.container = null;
  }
}
