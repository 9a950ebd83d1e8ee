/*
 * Binds TransporterInfoView's header, driver and partner views from the inflated layout through
 * ButterKnife, and fails with ButterKnife's exception, quoting the field description, if an id is
 * missing or mistyped. unbind sets every bound field back to null.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class TransporterInfoView_ViewBinding implements Unbinder {

    private TransporterInfoView target;

    public TransporterInfoView_ViewBinding(TransporterInfoView target, View source) {
        this.target = target;
        target.header = Utils.findRequiredViewAsType(source, R.id.transporter_header, "field 'header'", TextView.class);
        // The field paymentDivider is bound to transporter_header_divider; search by that id, not
        // the field name, when editing the layout.
        target.paymentDivider = Utils.findRequiredView(source, R.id.transporter_header_divider, "field 'paymentDivider'");
        // Driver and partner sections each bind a title, a content text and a divider.
        target.driverInfoTitle = Utils.findRequiredViewAsType(source, R.id.transporter_driver_info_title, "field 'driverInfoTitle'", TextView.class);
        target.driverInfoContent = Utils.findRequiredViewAsType(source, R.id.transporter_driver_info_content, "field 'driverInfoContent'", TextView.class);
        target.driverInfoDivider = Utils.findRequiredView(source, R.id.transporter_driver_info_divider, "field 'driverInfoDivider'");
        target.partnerInfoTitle = Utils.findRequiredViewAsType(source, R.id.transporter_partner_info_title, "field 'partnerInfoTitle'", TextView.class);
        target.partnerInfoContent = Utils.findRequiredViewAsType(source, R.id.transporter_partner_info_content, "field 'partnerInfoContent'", TextView.class);
        target.partnerInfoDivider = Utils.findRequiredView(source, R.id.transporter_partner_info_divider, "field 'partnerInfoDivider'");
    }

    @Override
    public void unbind() {
        // Clears this binding's reference before nulling the view fields. Run this once per
        // binding, and add a line here for each field added above.
        TransporterInfoView target = this.target;
        this.target = null;
        target.header = null;
        target.paymentDivider = null;
        target.driverInfoTitle = null;
        target.driverInfoContent = null;
        target.driverInfoDivider = null;
        target.partnerInfoTitle = null;
        target.partnerInfoContent = null;
        target.partnerInfoDivider = null;
    }
}
