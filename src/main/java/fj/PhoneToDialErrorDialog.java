package fj;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * The order check's phone error: the phone entered for the order is not valid, so the check
 * fails; the listener hears it when the user closes the message.
 */
public class PhoneToDialErrorDialog extends BaseDialogFragment {
    private Listener listener;

    public interface Listener {
        void onPaymentCheckFailed();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.phone_error_dialog_msg)
                .setPositiveButton(R.string.app_ok, (d, which) -> {
                    if (listener != null) listener.onPaymentCheckFailed();
                })
                .create();
    }
}
