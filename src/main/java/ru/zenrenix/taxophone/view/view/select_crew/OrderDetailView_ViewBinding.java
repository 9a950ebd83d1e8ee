/*
 * Fills OrderDetailView's fields with the views of its detail layout through ButterKnife, and
 * empties them again on unbind. The constructor resolves every id within source and fails with
 * ButterKnife's exception if any id is missing or has an unexpected type; that exception quotes
 * the given field description. Views are bound section by section: scroll and root containers,
 * route, tariff, payment, requirements, pre-order time, comment, phone, status and crew, then
 * partner. unbind mirrors the same list, so no view stays referenced from the target after
 * teardown.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;

public final class OrderDetailView_ViewBinding implements Unbinder {

    /**
     * Kept between construction and unbind; unbind reads it and then clears it.
     */
    private OrderDetailView target;

    public OrderDetailView_ViewBinding(OrderDetailView target, View source) {
        this.target = target;
        // Outer containers: the NestedScrollView and the ConstraintLayout with id root that hold
        // the sections bound below.
        target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll, "field 'scrollView'", NestedScrollView.class);
        target.rootView = Utils.findRequiredViewAsType(source, R.id.root, "field 'rootView'", ConstraintLayout.class);
        // Route section: a title, an edit icon and a plain View used as its tap target, plus the
        // address view from the parent package.
        target.trackTitleTextView = Utils.findRequiredViewAsType(source, R.id.track_title, "field 'trackTitleTextView'", TextView.class);
        target.trackEditImageView = Utils.findRequiredViewAsType(source, R.id.track_edit_icon, "field 'trackEditImageView'", ImageView.class);
        // findRequiredView returns a plain View and skips the type check that
        // findRequiredViewAsType performs; the same holds for every clickable and divider in this
        // binding.
        target.trackClickable = Utils.findRequiredView(source, R.id.track_clickable, "field 'trackClickable'");
        target.ordersAddressView = Utils.findRequiredViewAsType(source, R.id.address_view, "field 'ordersAddressView'", OrdersHistoryAddressView.class);
        // Tariff section: title, edit icon and tap target, followed by the tariff name and the
        // order cost text.
        target.tariffTitleTextView = Utils.findRequiredViewAsType(source, R.id.tariff_title, "field 'tariffTitleTextView'", TextView.class);
        target.tariffEditImageView = Utils.findRequiredViewAsType(source, R.id.tariff_edit_icon, "field 'tariffEditImageView'", ImageView.class);
        target.tariffClickable = Utils.findRequiredView(source, R.id.tariff_clickable, "field 'tariffClickable'");
        target.tariffNameTextView = Utils.findRequiredViewAsType(source, R.id.tariff_name, "field 'tariffNameTextView'", TextView.class);
        target.orderCostTextView = Utils.findRequiredViewAsType(source, R.id.order_cost, "field 'orderCostTextView'", TextView.class);
        // Payment section binds three title rows and three value rows by index 0, 1 and 2, plus
        // two extra value views whose ids pair rows 0 with 1 and rows 1 with 2; this binding only
        // looks them up and sets no visibility.
        target.paymentTitleTextView = Utils.findRequiredViewAsType(source, R.id.payment_title, "field 'paymentTitleTextView'", TextView.class);
        target.paymentFirstLineTextView = Utils.findRequiredViewAsType(source, R.id.payment_0_line_title, "field 'paymentFirstLineTextView'", TextView.class);
        target.paymentSecondLineTextView = Utils.findRequiredViewAsType(source, R.id.payment_1_line_title, "field 'paymentSecondLineTextView'", TextView.class);
        target.paymentThirdLineTextView = Utils.findRequiredViewAsType(source, R.id.payment_2_line_title, "field 'paymentThirdLineTextView'", TextView.class);
        target.paymentFirstValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_0_line_value, "field 'paymentFirstValueTextView'", TextView.class);
        target.paymentSecondValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_1_line_value, "field 'paymentSecondValueTextView'", TextView.class);
        target.paymentThirdValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_2_line_value, "field 'paymentThirdValueTextView'", TextView.class);
        // paymentComboValueTextView sits on payment_0_1_line_value and paymentCombo2ValueTextView
        // on payment_1_2_line_value.
        target.paymentComboValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_0_1_line_value, "field 'paymentComboValueTextView'", TextView.class);
        target.paymentCombo2ValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_1_2_line_value, "field 'paymentCombo2ValueTextView'", TextView.class);
        // The field paymentIcon is bound to the id payment_edit_icon; the names differ, so search
        // by id when editing the layout.
        target.paymentIcon = Utils.findRequiredViewAsType(source, R.id.payment_edit_icon, "field 'paymentIcon'", ImageView.class);
        target.paymentDivider = Utils.findRequiredView(source, R.id.payment_divider, "field 'paymentDivider'");
        // Requirements section: title, edit icon, a LinearLayout container, divider and tap
        // target.
        target.requirementsTitleTextView = Utils.findRequiredViewAsType(source, R.id.requirements_title, "field 'requirementsTitleTextView'", TextView.class);
        target.requirementsEditImageView = Utils.findRequiredViewAsType(source, R.id.requirements_icon, "field 'requirementsEditImageView'", ImageView.class);
        target.requirementsLayout = Utils.findRequiredViewAsType(source, R.id.order_requirements, "field 'requirementsLayout'", LinearLayout.class);
        target.requirementsDivider = Utils.findRequiredView(source, R.id.requirements_divider, "field 'requirementsDivider'");
        target.requirementsClickable = Utils.findRequiredView(source, R.id.requirements_clickable, "field 'requirementsClickable'");
        // Pre-order section: title, edit icon and the date-time text; no tap target or divider is
        // bound for it.
        target.preOrderTitleTextView = Utils.findRequiredViewAsType(source, R.id.pre_order_title, "field 'preOrderTitleTextView'", TextView.class);
        target.preOrderTimeEditImageView = Utils.findRequiredViewAsType(source, R.id.pre_order_edit_icon, "field 'preOrderTimeEditImageView'", ImageView.class);
        target.preOrderDateTimeTextView = Utils.findRequiredViewAsType(source, R.id.pre_order_date_time, "field 'preOrderDateTimeTextView'", TextView.class);
        // Comment and phone sections share one shape: title, edit icon, content text, tap target
        // and divider.
        target.commentTitleTextView = Utils.findRequiredViewAsType(source, R.id.comment_title, "field 'commentTitleTextView'", TextView.class);
        target.commentEditImageView = Utils.findRequiredViewAsType(source, R.id.comment_edit_icon, "field 'commentEditImageView'", ImageView.class);
        target.commentContentTextView = Utils.findRequiredViewAsType(source, R.id.comment_content, "field 'commentContentTextView'", TextView.class);
        target.commentClickable = Utils.findRequiredView(source, R.id.comment_clickable, "field 'commentClickable'");
        target.commentDivider = Utils.findRequiredView(source, R.id.comment_divider, "field 'commentDivider'");
        target.phoneTitleTextView = Utils.findRequiredViewAsType(source, R.id.phone_title, "field 'phoneTitleTextView'", TextView.class);
        target.phoneEditImageView = Utils.findRequiredViewAsType(source, R.id.phone_edit_icon, "field 'phoneEditImageView'", ImageView.class);
        target.phoneContentTextView = Utils.findRequiredViewAsType(source, R.id.phone_content, "field 'phoneContentTextView'", TextView.class);
        target.phoneClickable = Utils.findRequiredView(source, R.id.phone_clickable, "field 'phoneClickable'");
        target.phoneDivider = Utils.findRequiredView(source, R.id.phone_divider, "field 'phoneDivider'");
        // Status text and the crew info view come next, with the crew view's own divider.
        target.statusMessage = Utils.findRequiredViewAsType(source, R.id.detail_status_message, "field 'statusMessage'", TextView.class);
        // CrewInfoView resolves from this package, as it is not imported.
        target.crewInfoView = Utils.findRequiredViewAsType(source, R.id.detail_crew_info_view, "field 'crewInfoView'", CrewInfoView.class);
        target.crewInfoDivider = Utils.findRequiredView(source, R.id.crew_info_view_divider, "field 'crewInfoDivider'");
        // Partner section: title, tap target, divider and an ImageView taken from the id
        // partner_info_title_arrow.
        target.partnerTitleTextView = Utils.findRequiredViewAsType(source, R.id.partner_info_title, "field 'partnerTitleTextView'", TextView.class);
        target.partnerClickable = Utils.findRequiredView(source, R.id.partner_info_clickable, "field 'partnerClickable'");
        target.partnerDivider = Utils.findRequiredView(source, R.id.partner_info_divider, "field 'partnerDivider'");
        target.partnerInfoImageView = Utils.findRequiredViewAsType(source, R.id.partner_info_title_arrow, "field 'partnerInfoImageView'", ImageView.class);
    }

    @Override
    public void unbind() {
        // Reads target into a local and clears the field before nulling the views, so the binding
        // itself holds no reference once this returns. Each field set in the constructor is
        // cleared here, so a field added there needs a matching line below.
        OrderDetailView target = this.target;
        this.target = null;
        // Fields are cleared in the same order they were bound, which keeps the two lists easy to
        // compare.
        target.scrollView = null;
        target.rootView = null;
        target.trackTitleTextView = null;
        target.trackEditImageView = null;
        target.trackClickable = null;
        target.ordersAddressView = null;
        target.tariffTitleTextView = null;
        target.tariffEditImageView = null;
        target.tariffClickable = null;
        target.tariffNameTextView = null;
        target.orderCostTextView = null;
        target.paymentTitleTextView = null;
        target.paymentFirstLineTextView = null;
        target.paymentSecondLineTextView = null;
        target.paymentThirdLineTextView = null;
        target.paymentFirstValueTextView = null;
        target.paymentSecondValueTextView = null;
        target.paymentThirdValueTextView = null;
        target.paymentComboValueTextView = null;
        target.paymentCombo2ValueTextView = null;
        target.paymentIcon = null;
        target.paymentDivider = null;
        target.requirementsTitleTextView = null;
        target.requirementsEditImageView = null;
        target.requirementsLayout = null;
        target.requirementsDivider = null;
        target.requirementsClickable = null;
        target.preOrderTitleTextView = null;
        target.preOrderTimeEditImageView = null;
        target.preOrderDateTimeTextView = null;
        target.commentTitleTextView = null;
        target.commentEditImageView = null;
        target.commentContentTextView = null;
        target.commentClickable = null;
        target.commentDivider = null;
        target.phoneTitleTextView = null;
        target.phoneEditImageView = null;
        target.phoneContentTextView = null;
        target.phoneClickable = null;
        target.phoneDivider = null;
        target.statusMessage = null;
        target.crewInfoView = null;
        target.crewInfoDivider = null;
        target.partnerTitleTextView = null;
        target.partnerClickable = null;
        target.partnerDivider = null;
        target.partnerInfoImageView = null;
    }
}
