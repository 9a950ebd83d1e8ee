package fj;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.address.OrderEvent;
import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * The order check's entrance question: the company requires an entrance for the departure. Fill
 * hands the departure slot on for editing; skip lets the checks go on without it.
 */
public class EmptyEntranceErrorDialog extends BaseDialogFragment {
    private Listener listener;

    public interface Listener {
        void onOrderEvent(OrderEvent orderEvent);

        void onResumeCheck();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.address_editable_entrance_required_hint)
                .setPositiveButton(R.string.entrance_error_dialog_fill_btn, (d, which) -> {
                    if (listener != null) listener.onOrderEvent(OrderEvent.DEPARTURE);
                })
                .setNegativeButton(R.string.entrance_error_dialog_skip_btn, (d, which) -> {
                    if (listener != null) listener.onResumeCheck();
                })
                .create();
    }
}
