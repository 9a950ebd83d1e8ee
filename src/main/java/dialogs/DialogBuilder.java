package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

/**
 * A one-button message dialog whose title, message and button text are given as strings before
 * it is shown.
 */
public class DialogBuilder extends BaseDialogFragment {
    private String title;
    private String message;
    private String okButton;
    private Runnable confirmAction;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setButtonText(String text) {
        this.okButton = text;
    }

    /**
     * Runs when the button is pressed; closing the dialog any other way does not run it.
     */
    public void onConfirm(Runnable action) {
        this.confirmAction = action;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okButton, (d, which) -> {
                    if (confirmAction != null) confirmAction.run();
                })
                .create();
    }
}
