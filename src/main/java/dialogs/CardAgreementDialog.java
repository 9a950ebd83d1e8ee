/*
 * Builds an accept/cancel alert that forwards each button to the Listener: accept calls onAgreed
 * and cancel calls onCancelled.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks the user to accept the card payment terms before a card is added.
 */
public class CardAgreementDialog extends BaseDialogFragment {
    private Listener listener;

    public interface Listener {
        void onAgreed();

        void onCancelled();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back or an outside tap closes the dialog without reaching either listener method, since
        // onCancel is not overridden here.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.card_agreement_dialog_msg)
                .setPositiveButton(R.string.card_agreement_dialog_accept_btn, (d, which) -> {
                    if (listener != null) listener.onAgreed();
                })
                .setNegativeButton(R.string.tariff_increased_dialog_cancel_btn, (d, which) -> {
                    // Both handlers look up the listener at click time. Without one, either button
                    // only closes the dialog.
                    if (listener != null) listener.onCancelled();
                })
                .create();
    }
}
