/*
 * Builds a yes/cancel alert whose yes button runs the Runnable given to setOnConfirmListener.
 * Cancel has no handler.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks before the company's cached data is cleared; only the confirm button runs the action.
 */
public class ClearCacheDialog extends BaseDialogFragment {
    private Runnable confirmListener;

    public void setOnConfirmListener(Runnable listener) {
        this.confirmListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each call builds a fresh AlertDialog from string resources, and this class keeps no
        // state other than the listener.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.clear_cache_dialog_msg)
                .setPositiveButton(R.string.app_yes, (d, which) -> {
                    // The field is read at click time. A null listener makes yes behave like
                    // cancel, closing the dialog with no effect.
                    if (confirmListener != null) confirmListener.run();
                })
                .setNegativeButton(R.string.tariff_increased_dialog_cancel_btn, null)
                .create();
    }
}
