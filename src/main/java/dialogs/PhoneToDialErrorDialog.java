package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells the user that the phone number entered for the order is not valid. The listener hears
 * when the dialog appears and when it goes away.
 */
public class PhoneToDialErrorDialog extends BaseDialogFragment {
    private Listener listener;

    public interface Listener {
        void onDialogShown();

        void onDialogDismissed();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.phone_error_dialog_msg)
                .setPositiveButton(R.string.app_ok, null)
                .create();
        dialog.setOnShowListener(d -> {
            if (listener != null) listener.onDialogShown();
        });
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDialogDismissed();
        }
    }
}
