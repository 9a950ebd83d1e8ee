/*
 * Looks up seven views of the about screen by id and stores them in AboutView's fields as soon as
 * the binding is constructed. unbind only forgets the target, leaving the fields set, and throws
 * if the bindings were already cleared. A missing id or a view of the wrong type fails at
 * construction, naming the quoted field.
 */
package ru.zenrenix.taxophone.ui.about;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

/**
 * Binds AboutView fields directly. The quoted labels must match the field names.
 */
public final class AboutView_ViewBinding implements Unbinder {
  private AboutView target;

  public AboutView_ViewBinding(AboutView target, View source) {
    this.target = target;
    target.privacyTextView = Utils.findRequiredViewAsType(source, R.id.about_privacy, "field 'privacyTextView'", TextView.class);
    target.userDataTextView = Utils.findRequiredViewAsType(source, R.id.about_user_data, "field 'userDataTextView'", TextView.class);
    // The dividers use findRequiredView, which only checks that a view with the id exists, so any
    // View type fits these fields.
    target.demoTextViewDivider = Utils.findRequiredView(source, R.id.about_demo_divider, "field 'demoTextViewDivider'");
    target.demoTextView = Utils.findRequiredViewAsType(source, R.id.about_demo, "field 'demoTextView'", TextView.class);
    target.yandexMapTermsDivider = Utils.findRequiredView(source, R.id.about_yandex_map_terms_divider, "field 'yandexMapTermsDivider'");
    target.yandexMapTermsView = Utils.findRequiredViewAsType(source, R.id.about_yandex_map_terms, "field 'yandexMapTermsView'", TextView.class);
    target.versionTextView = Utils.findRequiredViewAsType(source, R.id.about_version, "field 'versionTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;
  }
}
