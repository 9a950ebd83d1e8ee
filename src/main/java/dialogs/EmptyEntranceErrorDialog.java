/*
 * Shows a two-button alert built from string resources and forwards each button and every
 * dismissal to one listener held in a field. A button press calls its own listener method first,
 * then the dialog closes and onDismiss reports onDismissed. Closing it without a button reports
 * only onDismissed.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks for the entrance the company requires: fill it in or order without it. onDismissed follows
 * either choice.
 */
public class EmptyEntranceErrorDialog extends BaseDialogFragment {
    /**
     * Kept only in memory, so a fragment the system recreates starts with no listener and reports
     * nothing until setListener is called again.
     */
    private Listener listener;

    public interface Listener {
        void onSkipEntranceClick();

        void onFillEntranceClick();

        void onDismissed();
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
                    if (listener != null) listener.onFillEntranceClick();
                })
                .setNegativeButton(R.string.entrance_error_dialog_skip_btn, (d, which) -> {
                    if (listener != null) listener.onSkipEntranceClick();
                })
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }
}
