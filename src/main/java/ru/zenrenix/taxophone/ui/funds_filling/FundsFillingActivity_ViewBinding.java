/*
 * Binds the funds-filling activity's top bar, content container, and a shadow, progress bar and
 * wait message from the source view tree, and nulls all five fields in unbind. Every lookup is
 * required, so a layout lacking any of these ids fails at construction.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import butterknife.internal.Utils;

public final class FundsFillingActivity_ViewBinding implements Unbinder {

  private FundsFillingActivity target;

  public FundsFillingActivity_ViewBinding(FundsFillingActivity target, View source) {
    this.target = target;
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
    // shadow can be any View; only its presence is checked, not its type.
    target.shadow = Utils.findRequiredView(source, R.id.funds_filling_shadow, "field 'shadow'");
    target.progress = Utils.findRequiredViewAsType(source, R.id.funds_filling_transfer_progress, "field 'progress'", ProgressBar.class);
    target.waitMsg = Utils.findRequiredViewAsType(source, R.id.funds_filling_transfer_progress_msg, "field 'waitMsg'", TextView.class);
  }

  @Override
  public void unbind() {
    FundsFillingActivity target = this.target;
    // target is nulled first, so unbind is for one call.
    this.target = null;
    target.topBarView = null;
    target.container = null;
    target.shadow = null;
    target.progress = null;
    target.waitMsg = null;
  }
}
