/*
 * Binds the auth activity's top bar and container into its fields on construction and sets them
 * back to null on unbind, after first dropping this binding's own reference to the activity.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds AuthActivity's views by id, in the form ButterKnife's processor would generate.
 */
public final class AuthActivity_ViewBinding implements Unbinder {

  private AuthActivity target;

  public AuthActivity_ViewBinding(AuthActivity target, View source) {
    this.target = target;
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.topBarView, "field 'topBarView'", ru.zenrenix.taxophone.view.view.main_menu.TopBarView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", android.view.ViewGroup.class);
  }

  @Override
  public void unbind() {
    // There is no null check, so unbinding twice reads a null target and throws.
    AuthActivity target = this.target;
    this.target = null;
    target.topBarView = null;
    target.container = null;
  }
}
