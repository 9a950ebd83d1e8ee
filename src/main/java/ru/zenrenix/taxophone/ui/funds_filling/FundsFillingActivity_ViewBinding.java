package ru.zenrenix.taxophone.ui.funds_filling;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import w0.a_2;

/**
 * Binds the top bar and container, whose ids recur in every activity binding here, plus the
 * transfer progress views.
 */
public final class FundsFillingActivity_ViewBinding implements Unbinder {

  public FundsFillingActivity_ViewBinding(FundsFillingActivity target, View source) {
    target.topBarView = a_2.c(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = a_2.c(source, R.id.content_container, "field 'container'", ViewGroup.class);
    // shadow passes no class argument, so its field type must accept whatever that call returns.
    target.shadow = a_2.b(source, R.id.funds_filling_shadow, "field 'shadow'");
    target.progress = a_2.c(source, R.id.funds_filling_transfer_progress, "field 'progress'", ProgressBar.class);
    target.waitMsg = a_2.c(source, R.id.funds_filling_transfer_progress_msg, "field 'waitMsg'", TextView.class);
  }
}
