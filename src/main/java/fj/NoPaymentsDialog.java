/*
 * Builds a one-button alert about payment methods. OK calls onCardAccepted on the host's listener,
 * which is the only callback this dialog sends.
 */
package fj;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user that no payment method fits the order.
 */
public class NoPaymentsDialog extends BaseDialogFragment {
    private Listener listener;

    public interface Listener {
        void onCardAccepted();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.no_payments_available)
                .setMessage(R.string.no_payments_available_msg)
                .setPositiveButton(R.string.app_ok, (d, which) -> {
                    // The callback runs only from this button's click. A dismissal by any other
                    // means does not pass through it.
                    if (listener != null) listener.onCardAccepted();
                })
                .create();
    }
}
