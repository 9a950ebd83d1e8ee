/*
 * Shows a two-button alert and reports which button was pressed to an optional callback.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Warns, before a card is added in the payments sandbox, that no real money moves.
 */
public class WaitDialog extends BaseDialogFragment {
    /**
     * Optional; with none set, either button only dismisses the dialog.
     */
    private Callback callback;

    public interface Callback {
        void onCancel();

        void onConfirm();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.sandbox_payments_dialog_msg)
                .setPositiveButton(R.string.app_ok, (d, which) -> {
                    if (callback != null) callback.onConfirm();
                })
                .setNegativeButton(R.string.tariff_increased_dialog_cancel_btn, (d, which) -> {
                    if (callback != null) callback.onCancel();
                })
                .create();
    }
}
