/*
 * Binds the feedback view's call and mail rows from the source view tree, each row a text view
 * plus a divider, and releases all four references in unbind.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class FeedbacksView_ViewBinding implements Unbinder {

  private FeedbacksView target;

  public FeedbacksView_ViewBinding(FeedbacksView target, View source) {
    this.target = target;
    target.callTextView = Utils.findRequiredViewAsType(source, R.id.feedback_view_call, "field 'callTextView'", TextView.class);
    // The divider is bound as a plain View: findRequiredView checks only that the id exists, not
    // its class.
    target.callDivider = Utils.findRequiredView(source, R.id.feedback_view_call_gray_divider, "field 'callDivider'");
    target.mailTextView = Utils.findRequiredViewAsType(source, R.id.feedback_view_mail, "field 'mailTextView'", TextView.class);
    target.mailDivider = Utils.findRequiredView(source, R.id.feedback_view_mail_gray_divider, "field 'mailDivider'");
  }

  @Override
  public void unbind() {
    FeedbacksView target = this.target;
    // Clearing target first means unbind works once per binding.
    this.target = null;
    target.callTextView = null;
    target.callDivider = null;
    target.mailTextView = null;
    target.mailDivider = null;
  }
}
