/*
 * Connects OrderControlView's fields to views in an inflated layout using ButterKnife's helpers.
 * The constructor looks up each id in source and writes the result straight into the target's
 * fields, and unbind later sets all of those fields back to null so the target stops referencing
 * the views. The description strings appear in the exception ButterKnife raises when a required id
 * is absent or has the wrong type.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class OrderControlView_ViewBinding implements Unbinder {

    /**
     * Held only so unbind can reach the same object; unbind clears it.
     */
    private OrderControlView target;

    public OrderControlView_ViewBinding(OrderControlView target, View source) {
        this.target = target;
        target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ConstraintLayout.class);
        target.topDivider = Utils.findRequiredView(source, R.id.top_divider, "field 'topDivider'");
        target.cancelButton = Utils.findRequiredViewAsType(source, R.id.order_cancel_button, "field 'cancelButton'", ConstraintLayout.class);
        target.driverCallButton = Utils.findRequiredViewAsType(source, R.id.driver_call_button, "field 'driverCallButton'", ConstraintLayout.class);
        target.accelerationButton = Utils.findRequiredViewAsType(source, R.id.acceleration_button, "field 'accelerationButton'", ConstraintLayout.class);
        target.chatButton = Utils.findRequiredViewAsType(source, R.id.chat_button, "field 'chatButton'", ConstraintLayout.class);
        target.msgCount = Utils.findRequiredViewAsType(source, R.id.msg_count, "field 'msgCount'", TextView.class);
        target.clientComingButton = Utils.findRequiredViewAsType(source, R.id.client_coming_button, "field 'clientComingButton'", ConstraintLayout.class);
        // The ids guideline_0 and guideline_1 map to guidelineStart and guidelineEnd in that
        // order.
        target.guidelineStart = Utils.findRequiredViewAsType(source, R.id.guideline_0, "field 'guidelineStart'", Guideline.class);
        target.guidelineEnd = Utils.findRequiredViewAsType(source, R.id.guideline_1, "field 'guidelineEnd'", Guideline.class);
        target.statusView = Utils.findRequiredViewAsType(source, R.id.order_status, "field 'statusView'", TextView.class);
        target.placeholder = Utils.findRequiredViewAsType(source, R.id.placeholder, "field 'placeholder'", BottomsPlaceholderView.class);
        target.flapView = Utils.findRequiredView(source, R.id.flap, "field 'flapView'");
    }

    @Override
    public void unbind() {
        // Copies target locally and clears the field first, so the binding drops its own reference
        // before the view fields are nulled; unbind is meant to run once per binding.
        OrderControlView target = this.target;
        this.target = null;
        target.root = null;
        target.topDivider = null;
        target.cancelButton = null;
        target.driverCallButton = null;
        target.accelerationButton = null;
        target.chatButton = null;
        target.msgCount = null;
        target.clientComingButton = null;
        target.guidelineStart = null;
        target.guidelineEnd = null;
        target.statusView = null;
        target.placeholder = null;
        target.flapView = null;
    }
}
