/*
 * Builds a confirm-delete alert whose positive button passes the stop index from the fragment
 * arguments to the host's listener. The negative button has no handler, so it only closes the
 * dialog. The host must supply arguments before the dialog is built.
 */
package fj;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks before a stop is removed from the route. The stop's index comes in the arguments under
 * ARRIVAL_ADDRESS_DELETE_INDEX.
 */
public class ArrivalDeleteDialog extends BaseDialogFragment {
    private static final String INDEX_ARG = "ARRIVAL_ADDRESS_DELETE_INDEX";

    private Listener listener;

    public interface Listener {
        void onArrivalDeleted(int index);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws when no arguments were set, and a Bundle without this key gives
        // 0 from getInt, so stop 0 would be reported. The index is read once, when the dialog is
        // built; the listener is read at click time.
        int index = requireArguments().getInt(INDEX_ARG);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.arrival_delete_dialog_msg)
                .setPositiveButton(R.string.order_history_delete_order, (d, which) -> {
                    if (listener != null) listener.onArrivalDeleted(index);
                })
                .setNegativeButton(R.string.tariff_increased_dialog_cancel_btn, null)
                .create();
    }
}
