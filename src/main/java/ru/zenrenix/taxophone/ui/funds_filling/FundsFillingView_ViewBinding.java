/*
 * Binds thirteen widgets of the funds-filling view from the source view tree: the payment options
 * title, subtitle and amount, the account icon, the amount input and its hint, the scrollable card
 * list and its inner layout, the action button, a user-info progress bar, a constraint-layout
 * group, and the transfer-confirmed image and message. Each lookup is required and type-checked,
 * so a missing id or a wrong class fails when the binding is built. unbind nulls the same thirteen
 * fields.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class FundsFillingView_ViewBinding implements Unbinder {

  private FundsFillingView target;

  public FundsFillingView_ViewBinding(FundsFillingView target, View source) {
    this.target = target;
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.item_payment_options_title, "field 'titleTextView'", TextView.class
    );
    target.subtitleTextView = Utils.findRequiredViewAsType(source, R.id.item_payment_options_subtitle, "field 'subtitleTextView'", TextView.class
    );
    target.amountTextView = Utils.findRequiredViewAsType(source, R.id.item_payment_options_amount, "field 'amountTextView'", TextView.class);
    target.accountImageView = Utils.findRequiredViewAsType(source, R.id.account_icon, "field 'accountImageView'", ImageView.class);
    target.valueEditText = Utils.findRequiredViewAsType(source, R.id.bonus_selected_value, "field 'valueEditText'", EditText.class);
    target.valueHintTextView = Utils.findRequiredViewAsType(source, R.id.amount_selected_value_hint, "field 'valueHintTextView'", TextView.class
    );
    target.cardsContainerScroll = Utils.findRequiredViewAsType(source, R.id.payment_options_list_scroller, "field 'cardsContainerScroll'", NestedScrollView.class
    );
    // cardsContainerLayout and cardsContainerScroll come from separate lookups; the layout is not
    // taken from the scroller, so both ids must exist.
    target.cardsContainerLayout = Utils.findRequiredViewAsType(source, R.id.payment_options_list_layout, "field 'cardsContainerLayout'", LinearLayout.class
    );
    target.actionButton = Utils.findRequiredViewAsType(source, R.id.action_button, "field 'actionButton'", Button.class);
    target.userInfoLoad = Utils.findRequiredViewAsType(source, R.id.user_info_load_progress, "field 'userInfoLoad'", ProgressBar.class);
    // clientInfoGroup is a ConstraintLayout Group, which controls the visibility of the views it
    // references rather than holding children.
    target.clientInfoGroup = Utils.findRequiredViewAsType(source, R.id.account_group, "field 'clientInfoGroup'", Group.class);
    target.transferConfirmed = Utils.findRequiredViewAsType(source, R.id.transfer_confirmed_img, "field 'transferConfirmed'", ImageView.class);
    target.transferConfirmedMsg = Utils.findRequiredViewAsType(source, R.id.transfer_confirmed_img_msg, "field 'transferConfirmedMsg'", TextView.class
    );
  }

  @Override
  public void unbind() {
    FundsFillingView target = this.target;
    // target is nulled before the fields, so unbind supports one call; afterward the view holds no
    // references into the bound tree.
    this.target = null;
    target.titleTextView = null;
    target.subtitleTextView = null;
    target.amountTextView = null;
    target.accountImageView = null;
    target.valueEditText = null;
    target.valueHintTextView = null;
    target.cardsContainerScroll = null;
    target.cardsContainerLayout = null;
    target.actionButton = null;
    target.userInfoLoad = null;
    target.clientInfoGroup = null;
    target.transferConfirmed = null;
    target.transferConfirmedMsg = null;
  }
}
