/*
 * Builds a delete/cancel alert. Only the delete button calls Listener.onDeleteConfirmed, while
 * cancel, back or an outside tap just close the dialog.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks before a card is removed; only the delete button reaches the listener.
 */
public class CardDeleteDialog extends BaseDialogFragment {
    private Listener listener;

    public interface Listener {
        void onDeleteConfirmed();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.card_delete_dialog_msg)
                .setPositiveButton(R.string.order_history_delete_order, (d, which) -> {
                    // The listener is looked up when the button is pressed. If setListener was
                    // never called, pressing delete closes the dialog and nothing else happens.
                    if (listener != null) listener.onDeleteConfirmed();
                })
                .setNegativeButton(R.string.tariff_increased_dialog_cancel_btn, null)
                .create();
    }
}
