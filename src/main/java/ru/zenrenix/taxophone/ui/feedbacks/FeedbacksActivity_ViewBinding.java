/*
 * Fills the activity's top bar and content container fields from an inflated view tree when
 * constructed, and nulls them again in unbind so the binding keeps no views afterward.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import butterknife.internal.Utils;

public final class FeedbacksActivity_ViewBinding implements Unbinder {

  private FeedbacksActivity target;

  public FeedbacksActivity_ViewBinding(FeedbacksActivity target, View source) {
    this.target = target;
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    FeedbacksActivity target = this.target;
    // The target is cleared before its fields, so a second unbind call would dereference null;
    // call it once.
    this.target = null;
    target.topBarView = null;
    target.container = null;
  }
}
