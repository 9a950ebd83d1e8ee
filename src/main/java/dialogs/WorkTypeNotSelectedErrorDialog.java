/*
 * Shows an alert whose message is a resource id given by the caller. It keeps that id through
 * recreation by saving it in the instance state and reading it back when the dialog is rebuilt.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user why the special vehicle order cannot go on; the reason is a string resource.
 */
public class WorkTypeNotSelectedErrorDialog extends BaseDialogFragment {
    private static final String KEY_MESSAGE_ID = "messageId";

    private int messageId;

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the field is back at 0 and the saved id replaces it. For example,
        // setMessageId(id) followed by a rotation: onSaveInstanceState stores id, and the new
        // instance reads it back here. The current field value is the fallback when the key is
        // absent.
        if (savedInstanceState != null) {
            messageId = savedInstanceState.getInt(KEY_MESSAGE_ID, messageId);
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(messageId)
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_MESSAGE_ID, messageId);
    }
}
