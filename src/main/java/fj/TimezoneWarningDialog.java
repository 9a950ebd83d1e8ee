/*
 * Builds an OK/cancel alert about the pre-order time zone. OK calls onTimezoneAccepted and cancel
 * calls onDialogCancelled on the listener, so the host hears both outcomes of a button tap.
 */
package fj;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Warns that the pre-order time is in the city's time zone, not the device's.
 */
public class TimezoneWarningDialog extends BaseDialogFragment {
    private Listener listener;

    public interface Listener {
        void onTimezoneAccepted();

        void onDialogCancelled();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.timezone_warning_dialog_msg)
                .setPositiveButton(R.string.app_ok, (d, which) -> {
                    if (listener != null) listener.onTimezoneAccepted();
                })
                .setNegativeButton(R.string.tariff_increased_dialog_cancel_btn, (d, which) -> {
                    // Both callbacks read the listener when tapped, so one set after the dialog is
                    // shown still gets the result. A null listener turns the tap into a plain
                    // dismissal.
                    if (listener != null) listener.onDialogCancelled();
                })
                .create();
    }
}
