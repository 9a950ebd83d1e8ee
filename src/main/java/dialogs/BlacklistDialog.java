/*
 * Builds an alert with two buttons and reports each way out to the Listener. The update button
 * calls onMarketClicked, and the close button and a cancel both call onBlacklistClosed.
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
 * Tells the user that this app version is refused by the server and offers the store page.
 * Cancelling counts as closing.
 */
public class BlacklistDialog extends BaseDialogFragment {
    private Listener listener;

    public interface Listener {
        void onBlacklistClosed();

        void onMarketClicked();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.blacklist_dialog_msg)
                .setPositiveButton(R.string.blacklist_dialog_update_btn, (d, which) -> {
                    if (listener != null) listener.onMarketClicked();
                })
                .setNegativeButton(R.string.dialog_close_btn, (d, which) -> {
                    // A button click dismisses the dialog without cancelling it, so onCancel below
                    // does not also fire and onBlacklistClosed runs once.
                    if (listener != null) listener.onBlacklistClosed();
                })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onBlacklistClosed();
        }
    }
}
