/*
 * Binds the single root LinearLayout of CustomChips and clears it on unbind.
 */
package ru.zenrenix.taxophone.ui.family.views;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds CustomChips's views by id, in the form ButterKnife's processor would generate.
 */
public final class CustomChips_ViewBinding implements Unbinder {

  private CustomChips target;

  public CustomChips_ViewBinding(CustomChips target, View source) {
    this.target = target;
    // The view found under chips_root_view must be a LinearLayout or a subclass, or the
    // constructor throws before the field is set.
    target.rootView = Utils.findRequiredViewAsType(source, R.id.chips_root_view, "field 'rootView'", android.widget.LinearLayout.class);
  }

  @Override
  public void unbind() {
    CustomChips target = this.target;
    this.target = null;
    target.rootView = null;
  }
}
