/*
 * Binds four views of the account deletion activity into its fields on construction and sets those
 * fields back to null on unbind, so the activity holds no views afterwards. unbind has no guard,
 * so a second call reads a null target and throws a NullPointerException.
 */
package ru.zenrenix.taxophone.ui.account_delete;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds AccountDeleteActivity's views by id, in the form ButterKnife's processor would generate.
 */
public final class AccountDeleteActivity_ViewBinding implements Unbinder {

  private AccountDeleteActivity target;

  public AccountDeleteActivity_ViewBinding(AccountDeleteActivity target, View source) {
    this.target = target;
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", android.view.ViewGroup.class);
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.topBarView, "field 'topBarView'", ru.zenrenix.taxophone.view.view.main_menu.TopBarView.class);
    target.whiteFlap = Utils.findRequiredViewAsType(source, R.id.whiteFlap, "field 'whiteFlap'", android.view.View.class);
    target.loadInProgress = Utils.findRequiredViewAsType(source, R.id.loadInProgress, "field 'loadInProgress'", android.widget.ProgressBar.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local and the binding's own reference is cleared before the
    // activity's fields are emptied.
    AccountDeleteActivity target = this.target;
    this.target = null;
    target.container = null;
    target.topBarView = null;
    target.whiteFlap = null;
    target.loadInProgress = null;
  }
}
