/*
 * Builds an alert about no available crews: its create-order button calls onCrewsChecked and its
 * cancel button calls onOrderCancelled. Both callbacks are skipped when no listener is set.
 */
package fj;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user that no free cars are near the pickup and offers to order anyway.
 */
public class CrewsNotFoundDialog extends BaseDialogFragment {
    private Listener listener;

    public interface Listener {
        void onCrewsChecked();

        void onOrderCancelled();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.available_crews_no_available_crews)
                .setMessage(R.string.crews_not_found_dialog_msg)
                .setPositiveButton(R.string.create_order_btn_text, (d, which) -> {
                    if (listener != null) listener.onCrewsChecked();
                })
                .setNegativeButton(R.string.tariff_increased_dialog_cancel_btn, (d, which) -> {
                    // Here cancel reports back instead of only closing, as the cancel buttons
                    // without a handler in the other dialogs do. What cancelling means is left to
                    // the host.
                    if (listener != null) listener.onOrderCancelled();
                })
                .create();
    }
}
