/*
 * Looks up the two views BalanceDetailActivity needs in the given source view and stores them on
 * the activity; unbind later drops those references. Each lookup throws if the id is absent or the
 * view there has another type.
 */
package ru.zenrenix.taxophone.ui.balance_detail;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds BalanceDetailActivity's views by id, in the form ButterKnife's processor would generate.
 */
public final class BalanceDetailActivity_ViewBinding implements Unbinder {

  private BalanceDetailActivity target;

  public BalanceDetailActivity_ViewBinding(BalanceDetailActivity target, View source) {
    this.target = target;
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", android.view.ViewGroup.class);
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.topBarView, "field 'topBarView'", ru.zenrenix.taxophone.view.view.main_menu.TopBarView.class);
  }

  @Override
  public void unbind() {
    // A second call reads a null target and throws NullPointerException, so unbind is called once
    // only.
    BalanceDetailActivity target = this.target;
    this.target = null;
    target.container = null;
    target.topBarView = null;
  }
}
