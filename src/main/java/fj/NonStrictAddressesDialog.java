/*
 * Builds an alert that shows the chat send error message. Its positive button calls onConfirm and
 * its cancel button calls resetSendButton on the host's listener.
 */
package fj;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user that a chat message was not sent: send it again or give up.
 */
public class NonStrictAddressesDialog extends BaseDialogFragment {
    private Listener listener;

    public interface Listener {
        void onConfirm();

        void resetSendButton();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.chat_send_error_dialog_msg)
                .setPositiveButton(R.string.app_error_dialog_btn, (d, which) -> {
                    if (listener != null) listener.onConfirm();
                })
                .setNegativeButton(R.string.tariff_increased_dialog_cancel_btn, (d, which) -> {
                    // Unlike NonStrictAddressesCheckDialog, cancel here reports back through
                    // resetSendButton, so the host hears of a cancel too. Without a listener the
                    // tap only closes the dialog.
                    if (listener != null) listener.resetSendButton();
                })
                .create();
    }
}
