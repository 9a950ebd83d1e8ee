/*
 * Builds a yes/no alert offering card payment: yes calls onCashlessAccepted and no calls
 * onPaymentCheckPassed on the host's listener. Each button closes the dialog after its callback,
 * and with a null listener both taps are plain dismissals.
 */
package fj;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Offers to pay for the order by card instead of cash.
 */
public class CashlessOfferDialog extends BaseDialogFragment {
    private Listener listener;

    public interface Listener {
        void onCashlessAccepted();

        void onPaymentCheckPassed();
    }

    /**
     * Both lambdas read this field at click time, so a listener set after the dialog is shown
     * still receives the tap.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.cashless_offer_dialog_msg)
                .setPositiveButton(R.string.app_yes, (d, which) -> {
                    if (listener != null) listener.onCashlessAccepted();
                })
                .setNegativeButton(R.string.app_no, (d, which) -> {
                    if (listener != null) listener.onPaymentCheckPassed();
                })
                .create();
    }
}
