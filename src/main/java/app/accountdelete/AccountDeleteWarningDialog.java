/*
 * A confirmation alert whose two buttons report to a listener the host sets after creating the
 * fragment: the delete-labelled button calls onConfirm, the other calls onCancel.
 */
package app.accountdelete;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Warns that deleting the account cannot be undone before the delete screen opens.
 */
public class AccountDeleteWarningDialog extends BaseDialogFragment {
    /**
     * A plain field that is not saved with the fragment's state, so a dialog the system restores
     * has no listener until the host sets one again.
     */
    private Listener listener;

    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.account_delete_warning_dialog_msg)
                .setPositiveButton(R.string.top_menu_layout_account_delete_text, (d, which) -> {
                    // Without a listener, either button just closes the dialog.
                    if (listener != null) listener.onConfirm();
                })
                .setNegativeButton(R.string.tariff_increased_dialog_cancel_btn, (d, which) -> {
                    if (listener != null) listener.onCancel();
                })
                .create();
    }
}
