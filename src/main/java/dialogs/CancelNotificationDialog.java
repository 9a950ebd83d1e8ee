/*
 * Builds an alert with one button that shows the text passed to setMessage, falling back to the
 * default string when that is null. OK runs the Runnable given to setOnConfirmListener.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user that the order was cancelled, with the given reason or the default text.
 */
public class CancelNotificationDialog extends BaseDialogFragment {
    private String message;
    private Runnable confirmListener;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOnConfirmListener(Runnable listener) {
        this.confirmListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message is read once, when the dialog is built, so setMessage must come before the
        // dialog is shown. A later call leaves the shown text unchanged.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.finish_order_cancelled_warning_title)
                .setMessage(message != null ? message : getString(R.string.finish_order_cancelled_warning_msg))
                .setPositiveButton(R.string.app_ok, (d, which) -> {
                    if (confirmListener != null) confirmListener.run();
                })
                .create();
    }
}
