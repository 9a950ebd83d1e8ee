/*
 * Builds a confirm/cancel alert. The positive button runs the Runnable given to
 * setOnConfirmListener, and the negative button has no handler and just closes the dialog.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks before the driver of the order is kept in favourites; only the confirm button runs the action.
 */
public class AddToWhiteListDialog extends BaseDialogFragment {
    private Runnable confirmListener;

    public void setOnConfirmListener(Runnable listener) {
        this.confirmListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                .setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                .setPositiveButton(R.string.finish_order_add_crew_button_positive_text, (d, which) -> {
                    // The field is checked when the button is clicked, not when the dialog is
                    // built, so the listener may be set or replaced while the dialog is up. When
                    // it is null, nothing runs.
                    if (confirmListener != null) confirmListener.run();
                })
                .setNegativeButton(R.string.tariff_increased_dialog_cancel_btn, null)
                .create();
    }
}
