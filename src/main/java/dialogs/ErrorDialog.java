/*
 * Shows a one-button alert built from string resources and runs a Runnable set beforehand when
 * that button is pressed.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user that the funds transfer failed; the OK button runs the positive action.
 */
public class ErrorDialog extends BaseDialogFragment {
    private Runnable positiveAction;

    public void setPositiveAction(Runnable action) {
        this.positiveAction = action;
    }

    /**
     * False whenever getDialog is null, for example before onCreateDialog has built the dialog;
     * the null check comes first so isShowing is only called on a dialog that exists.
     */
    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.funds_transfer_error_dialog_msg)
                .setPositiveButton(R.string.app_ok, (d, which) -> {
                    if (positiveAction != null) positiveAction.run();
                })
                .create();
    }
}
