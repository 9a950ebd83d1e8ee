/*
 * Binds the 24 view fields of the family screen from one layout: the member form inputs and
 * buttons, the members list with its titles, the two push checkboxes, the payments container, the
 * dividers, the progress bar and the invite result views. The constructor assigns them in one pass
 * and unbind nulls the same 24 fields in the same order, so adding a view means touching both
 * lists. Each lookup throws, naming the quoted field, when the id is missing or holds a view of
 * another class.
 */
package ru.zenrenix.taxophone.ui.family;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds FamilyView's views by id, in the form ButterKnife's processor would generate.
 */
public final class FamilyView_ViewBinding implements Unbinder {

  /**
   * Set by the constructor and cleared by unbind; null marks a binding already released.
   */
  private FamilyView target;

  public FamilyView_ViewBinding(FamilyView target, View source) {
    this.target = target;
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.rootConstraintLayout, "field 'rootLayout'", androidx.constraintlayout.widget.ConstraintLayout.class);
    // Whatever its id name, the view under this id must be a TextInputEditText or a subclass, or
    // the type check here throws; the same holds for the phone input below.
    target.nameTextInput = Utils.findRequiredViewAsType(source, R.id.familyMemberTitleTextInputLayout, "field 'nameTextInput'", com.google.android.material.textfield.TextInputEditText.class);
    target.phoneTextInput = Utils.findRequiredViewAsType(source, R.id.familyMemberPhoneTextInputLayout, "field 'phoneTextInput'", com.google.android.material.textfield.TextInputEditText.class);
    target.inviteFamilyMemberSendButton = Utils.findRequiredViewAsType(source, R.id.inviteFamilyMemberSendButton, "field 'inviteFamilyMemberSendButton'", android.widget.Button.class);
    target.inviteFamilyMemberButton = Utils.findRequiredViewAsType(source, R.id.inviteFamilyMemberButton, "field 'inviteFamilyMemberButton'", android.widget.Button.class);
    target.familyMembersLayout = Utils.findRequiredViewAsType(source, R.id.familyMembersLayout, "field 'familyMembersLayout'", android.widget.LinearLayout.class);
    target.familyMembersTitleTextView = Utils.findRequiredViewAsType(source, R.id.familyMembersTitleTextView, "field 'familyMembersTitleTextView'", android.widget.TextView.class);
    target.familyMembersSubtitleTextView = Utils.findRequiredViewAsType(source, R.id.familyMembersSubtitleTextView, "field 'familyMembersSubtitleTextView'", android.widget.TextView.class);
    target.actionInProgress = Utils.findRequiredViewAsType(source, R.id.ActionProgressBar, "field 'actionInProgress'", android.widget.ProgressBar.class);
    // Both push checkboxes must be TaxophoneCheckbox views in the layout; a plain CheckBox under
    // these ids would fail the type check.
    target.familyOrderCreatePush = Utils.findRequiredViewAsType(source, R.id.familyOrderCreatePush, "field 'familyOrderCreatePush'", ru.zenrenix.taxophone.view.view.TaxophoneCheckbox.class);
    target.familyOrderFinishPush = Utils.findRequiredViewAsType(source, R.id.familyOrderFinishPush, "field 'familyOrderFinishPush'", ru.zenrenix.taxophone.view.view.TaxophoneCheckbox.class);
    target.paymentsContainerLayout = Utils.findRequiredViewAsType(source, R.id.paymentsContainerLayout, "field 'paymentsContainerLayout'", android.widget.LinearLayout.class);
    // Dividers and the white flap are typed as plain View, so the check accepts any widget here
    // and the fields offer only View methods without a cast.
    target.paymentsDelimiterView = Utils.findRequiredViewAsType(source, R.id.paymentsDelimiterView, "field 'paymentsDelimiterView'", android.view.View.class);
    target.whiteFlap = Utils.findRequiredViewAsType(source, R.id.whiteFlap, "field 'whiteFlap'", android.view.View.class);
    target.familyInviteResultComment = Utils.findRequiredViewAsType(source, R.id.familyInviteResultComment, "field 'familyInviteResultComment'", android.widget.TextView.class);
    target.familyInviteResultImage = Utils.findRequiredViewAsType(source, R.id.familyInviteResultImage, "field 'familyInviteResultImage'", android.widget.ImageView.class);
    target.familyPushTitleTextView = Utils.findRequiredViewAsType(source, R.id.familyPushTitleTextView, "field 'familyPushTitleTextView'", android.widget.TextView.class);
    target.familyPushSubtitleTextView = Utils.findRequiredViewAsType(source, R.id.familyPushSubtitleTextView, "field 'familyPushSubtitleTextView'", android.widget.TextView.class);
    target.pushDelimiterView = Utils.findRequiredViewAsType(source, R.id.pushDelimiterView, "field 'pushDelimiterView'", android.view.View.class);
    target.familyPaymentsTitleTextView = Utils.findRequiredViewAsType(source, R.id.familyPaymentsTitleTextView, "field 'familyPaymentsTitleTextView'", android.widget.TextView.class);
    target.familyPaymentsSubtitleTextView = Utils.findRequiredViewAsType(source, R.id.familyPaymentsSubtitleTextView, "field 'familyPaymentsSubtitleTextView'", android.widget.TextView.class);
    // From here on the field names carry a family prefix the ids lack; the quoted label follows
    // the field, not the id, so renaming a field means changing its label too.
    target.familyPaymentsTitleDividerView = Utils.findRequiredViewAsType(source, R.id.paymentsTitleDividerView, "field 'familyPaymentsTitleDividerView'", android.view.View.class);
    target.familyPaymentsSubtitleDividerView = Utils.findRequiredViewAsType(source, R.id.paymentsSubtitleDividerView, "field 'familyPaymentsSubtitleDividerView'", android.view.View.class);
    target.familyPushTitleDividerView = Utils.findRequiredViewAsType(source, R.id.pushTitleDividerView, "field 'familyPushTitleDividerView'", android.view.View.class);
  }

  @Override
  public void unbind() {
    // The local copy keeps the target reachable while this.target is cleared first; a second
    // unbind therefore reads null and throws NullPointerException.
    FamilyView target = this.target;
    this.target = null;
    // Each nulled field matches one assigned in the constructor; a field left out here would keep
    // its view, and with it the layout, reachable from FamilyView after unbind.
    target.rootLayout = null;
    target.nameTextInput = null;
    target.phoneTextInput = null;
    target.inviteFamilyMemberSendButton = null;
    target.inviteFamilyMemberButton = null;
    target.familyMembersLayout = null;
    target.familyMembersTitleTextView = null;
    target.familyMembersSubtitleTextView = null;
    target.actionInProgress = null;
    target.familyOrderCreatePush = null;
    target.familyOrderFinishPush = null;
    target.paymentsContainerLayout = null;
    target.paymentsDelimiterView = null;
    target.whiteFlap = null;
    target.familyInviteResultComment = null;
    target.familyInviteResultImage = null;
    target.familyPushTitleTextView = null;
    target.familyPushSubtitleTextView = null;
    target.pushDelimiterView = null;
    target.familyPaymentsTitleTextView = null;
    target.familyPaymentsSubtitleTextView = null;
    target.familyPaymentsTitleDividerView = null;
    target.familyPaymentsSubtitleDividerView = null;
    target.familyPushTitleDividerView = null;
  }
}
