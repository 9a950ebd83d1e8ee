/*
 * Builds an alert with a create-order button that calls onNoPaymentsChecked on the listener. Its
 * cancel button has no handler, so cancel only closes the dialog and the host is told nothing.
 */
package fj;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Warns that some addresses are not exact and offers to order anyway; cancel keeps the order form open.
 */
public class NonStrictAddressesCheckDialog extends BaseDialogFragment {
    private Listener listener;

    public interface Listener {
        void onNoPaymentsChecked();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.non_strict_addresses_dialog_msg)
                .setPositiveButton(R.string.create_order_btn_text, (d, which) -> {
                    // The listener is read when the button is tapped. A dialog shown before
                    // setListener, or recreated without it, sends no callback here.
                    if (listener != null) listener.onNoPaymentsChecked();
                })
                .setNegativeButton(R.string.tariff_increased_dialog_cancel_btn, null)
                .create();
    }
}
