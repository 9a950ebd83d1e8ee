/*
 * Shows a payment failure alert built from string resources, with a retry button and an add-card
 * button, each reported to a listener set beforehand. Closing it any other way calls neither
 * method.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user that the card payment failed: try again or add another card.
 */
public class PaymentFailureDialog extends BaseDialogFragment {
    /**
     * Lives only in this instance; a fragment recreated by the system has none, so its buttons
     * then only close the dialog.
     */
    private Listener listener;

    public interface Listener {
        void onRetry();

        void onAddCard();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.finish_order_activity_payment_failure_title)
                .setMessage(R.string.activity_finish_order_payment_error)
                .setPositiveButton(R.string.app_error_dialog_btn, (d, which) -> {
                    if (listener != null) listener.onRetry();
                })
                .setNegativeButton(R.string.select_payment_options_add_card, (d, which) -> {
                    if (listener != null) listener.onAddCard();
                })
                .create();
    }
}
