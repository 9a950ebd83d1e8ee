/*
 * Keeps three string resource ids and a close callback in fields. onCreateDialog reads the ids, so
 * all three setters must run before the dialog is shown. The button has no click handler of its
 * own and relies on the dismissal that follows any press.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

/**
 * A one-button message dialog built from string resources. The close listener runs however the
 * dialog goes away.
 */
public class InfoDialog extends BaseDialogFragment {
    /**
     * None of these ids is saved with the fragment, so a recreated instance holds the int default
     * 0 in each.
     */
    private int titleRes;
    private int messageRes;
    private int buttonTextRes;
    private Runnable closeListener;

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setMessageRes(int messageRes) {
        this.messageRes = messageRes;
    }

    public void setButtonTextRes(int buttonTextRes) {
        this.buttonTextRes = buttonTextRes;
    }

    public void setOnCloseListener(Runnable listener) {
        this.closeListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(buttonTextRes, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (closeListener != null) {
            closeListener.run();
        }
    }
}
