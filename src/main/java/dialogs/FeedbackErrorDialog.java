/*
 * Shows a retry-or-close alert built from string resources and reports the chosen button to a
 * listener set beforehand. Closing it without a button calls neither listener method.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user that the trip feedback was not sent and offers to send it again.
 */
public class FeedbackErrorDialog extends BaseDialogFragment {
    /**
     * Not kept in the arguments or the saved state, so after the system recreates the fragment
     * both buttons only close the dialog until setListener is called again.
     */
    private Listener listener;

    public interface Listener {
        void onRetry();

        void onClose();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.feedback_error_dialog_msg)
                .setPositiveButton(R.string.app_error_dialog_btn, (d, which) -> {
                    if (listener != null) listener.onRetry();
                })
                .setNegativeButton(R.string.dialog_close_btn, (d, which) -> {
                    if (listener != null) listener.onClose();
                })
                .create();
    }
}
