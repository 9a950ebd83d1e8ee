/*
 * Fills FamilyActivity's top bar and container fields from the layout, using ids prefixed for the
 * family screen, and unbind nulls both fields again.
 */
package ru.zenrenix.taxophone.ui.family;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds FamilyActivity's views by id, in the form ButterKnife's processor would generate.
 */
public final class FamilyActivity_ViewBinding implements Unbinder {

  private FamilyActivity target;

  public FamilyActivity_ViewBinding(FamilyActivity target, View source) {
    this.target = target;
    // The field is topBarView but the id is family_top_bar_view; renaming either leaves the other
    // and the quoted label to change by hand.
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.family_top_bar_view, "field 'topBarView'", ru.zenrenix.taxophone.view.view.main_menu.TopBarView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.activity_family_container, "field 'container'", android.view.ViewGroup.class);
  }

  @Override
  public void unbind() {
    FamilyActivity target = this.target;
    this.target = null;
    target.topBarView = null;
    target.container = null;
  }
}
