package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Confirmation around adding a card. With a ConfirmListener it asks for the confirmation code the
 * card holder received; with a Listener it only asks to confirm. Subclasses may build their own
 * dialog and keep showing up to date.
 */
public class ConfirmDialog extends BaseDialogFragment {
    /**
     * True from the moment the dialog is on screen until it is dismissed.
     */
    protected boolean showing;

    private Listener listener;
    private ConfirmListener confirmListener;

    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    public interface ConfirmListener {
        void onConfirmationCode(String code);

        void onCardAuthDismissed();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }

    public boolean isShowing() {
        return showing;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title);

        if (confirmListener != null) {
            EditText codeEdit = new EditText(requireContext());
            codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            builder.setMessage(R.string.confirm_dialog_code_msg)
                    .setView(codeEdit)
                    .setPositiveButton(R.string.bottom_view_confirm_bnt_txt,
                            (d, which) -> confirmListener.onConfirmationCode(codeEdit.getText().toString()))
                    .setNegativeButton(R.string.tariff_increased_dialog_cancel_btn,
                            (d, which) -> confirmListener.onCardAuthDismissed());
        } else {
            builder.setMessage(R.string.sandbox_payments_dialog_msg)
                    .setPositiveButton(R.string.app_ok, (d, which) -> {
                        if (listener != null) listener.onConfirm();
                    })
                    .setNegativeButton(R.string.tariff_increased_dialog_cancel_btn, (d, which) -> {
                        if (listener != null) listener.onCancel();
                    });
        }

        Dialog dialog = builder.create();
        dialog.setOnShowListener(d -> showing = true);
        return dialog;
    }

    /**
     * Back or an outside tap counts as the negative button.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (confirmListener != null) {
            confirmListener.onCardAuthDismissed();
        } else if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        showing = false;
    }
}
