/*
 * Shows a retry-or-cancel alert built from string resources; the positive button reports onRetry
 * and the negative one onCancel to a listener set beforehand. Closing it without a button reports
 * neither.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user that the tip was not paid: try again or give up.
 */
public class TipsErrorDialog extends BaseDialogFragment {
    /**
     * Not restored when the fragment is recreated, so until setListener is called again the
     * buttons only close the dialog.
     */
    private Listener listener;

    public interface Listener {
        void onRetry();

        void onCancel();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.tips_error_dialog_msg)
                .setPositiveButton(R.string.app_error_dialog_btn, (d, which) -> {
                    if (listener != null) listener.onRetry();
                })
                .setNegativeButton(R.string.tariff_increased_dialog_cancel_btn, (d, which) -> {
                    if (listener != null) listener.onCancel();
                })
                .create();
    }
}
