/*
 * Builds a single-button alert whose message is the arrival_address_lable resource. OK has no
 * handler, so tapping it only closes the dialog and the host hears nothing back.
 */
package fj;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user that the destination must be set before ordering.
 */
public class EmptyAddressesDialog extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.arrival_address_lable)
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }
}
