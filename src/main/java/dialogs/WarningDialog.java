/*
 * Keeps a title, a message and a listener in fields that onCreateDialog reads, so setTitle and
 * setMessage must run before the dialog is shown. The OK button reports onDismissClick; any other
 * way of closing reports nothing.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * A message dialog with the given title and text; its one button reports to the listener.
 */
public class WarningDialog extends BaseDialogFragment {
    /**
     * Plain fields, not arguments: a fragment recreated by the system holds null here and shows an
     * alert with no title or message.
     */
    private String title;
    private String message;
    private DialogListener listener;

    public interface DialogListener {
        void onDismissClick();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.app_ok, (d, which) -> {
                    if (listener != null) listener.onDismissClick();
                })
                .create();
    }
}
