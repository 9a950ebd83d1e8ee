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
    private int messageId;

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(messageId)
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }
}
