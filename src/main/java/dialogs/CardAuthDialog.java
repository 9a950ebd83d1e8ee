/*
 * Builds an alert around a numeric text field. Confirm passes the field's text to
 * Listener.onCouponApplied, and cancel calls onPaymentCancelled.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks for the amount held on the card, which confirms the card payment.
 */
public class CardAuthDialog extends BaseDialogFragment {
    private Listener listener;

    public interface Listener {
        void onCouponApplied(String code);

        void onPaymentCancelled();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A new field is created on each onCreateDialog, so a rebuilt dialog starts empty.
        EditText amountEdit = new EditText(requireContext());
        // Allows digits with an optional decimal point and no sign. The keyboard limits what can
        // be typed, but an empty field is still possible.
        amountEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.card_auth_dialog_title)
                .setMessage(R.string.card_auth_dialog_msg)
                .setView(amountEdit)
                .setPositiveButton(R.string.bottom_view_confirm_bnt_txt, (d, which) -> {
                    // The text is passed as typed, for example "12.50" or "", with no parsing or
                    // check, so the receiver must handle both.
                    if (listener != null) listener.onCouponApplied(amountEdit.getText().toString());
                })
                .setNegativeButton(R.string.tariff_increased_dialog_cancel_btn, (d, which) -> {
                    if (listener != null) listener.onPaymentCancelled();
                })
                .create();
    }
}
