/*
 * Builds a one-button alert about the pickup range. OK calls onOrderAccepted on the listener, and
 * with no negative button OK is the only button that reports back.
 */
package fj;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user that the pickup lies outside the company's service area.
 */
public class NotInRadiusOfTaxiDialog extends BaseDialogFragment {
    private Listener listener;

    public interface Listener {
        void onOrderAccepted();
    }

    /**
     * The lambda reads this field at click time, so a listener set after the dialog is shown still
     * receives the callback.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.not_in_radius_of_taxi)
                .setMessage(R.string.not_in_radius_dialog_msg)
                .setPositiveButton(R.string.app_ok, (d, which) -> {
                    if (listener != null) listener.onOrderAccepted();
                })
                .create();
    }
}
