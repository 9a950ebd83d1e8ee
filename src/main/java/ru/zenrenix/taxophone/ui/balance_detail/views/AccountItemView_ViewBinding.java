/*
 * Finds the title, subtitle, value and icon views of an account row, assigns them to
 * AccountItemView, and clears all four fields in unbind. The three text fields must be TextViews
 * and the icon an ImageView under their ids, or the constructor throws.
 */
package ru.zenrenix.taxophone.ui.balance_detail.views;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds AccountItemView's views by id, in the form ButterKnife's processor would generate.
 */
public final class AccountItemView_ViewBinding implements Unbinder {

  private AccountItemView target;

  public AccountItemView_ViewBinding(AccountItemView target, View source) {
    this.target = target;
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.title_text_view, "field 'titleTextView'", android.widget.TextView.class);
    target.subtitleTextView = Utils.findRequiredViewAsType(source, R.id.subtitle_text_view, "field 'subtitleTextView'", android.widget.TextView.class);
    target.valueTextView = Utils.findRequiredViewAsType(source, R.id.value_text_view, "field 'valueTextView'", android.widget.TextView.class);
    target.iconImageView = Utils.findRequiredViewAsType(source, R.id.icon_image_view, "field 'iconImageView'", android.widget.ImageView.class);
  }

  @Override
  public void unbind() {
    // The target is copied before the field is nulled, so a repeated call fails with
    // NullPointerException on the null copy.
    AccountItemView target = this.target;
    this.target = null;
    target.titleTextView = null;
    target.subtitleTextView = null;
    target.valueTextView = null;
    target.iconImageView = null;
  }
}
