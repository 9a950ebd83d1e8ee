/*
 * Shows an alert built from string resources whose single OK button only closes it; nothing is
 * reported back, so the caller never learns how the dialog was closed.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user that the bundle has no orders to show.
 */
public class EmptyOrdersBundleDialog extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.orders_activity_empty_bundles_list)
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }
}
