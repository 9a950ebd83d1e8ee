/*
 * Builds a one-button alert about addresses that must be corrected. OK calls onAddressesChecked on
 * the listener and is the dialog's only button.
 */
package fj;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user that some addresses could not be found and must be corrected.
 */
public class StrictAddressesCheckDialog extends BaseDialogFragment {
    private Listener listener;

    public interface Listener {
        void onAddressesChecked();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.strict_addresses_dialog_msg)
                .setPositiveButton(R.string.app_ok, (d, which) -> {
                    // The callback fires only from OK. With no listener the dialog just closes and
                    // the host is not told that the check ended.
                    if (listener != null) listener.onAddressesChecked();
                })
                .create();
    }
}
