/*
 * Shows a three-button alert built from string resources; the positive, negative and neutral
 * buttons map to onRateNow, onNotNow and onDoNotAsk on a listener set beforehand. Each button
 * closes the dialog after its callback. A cancel by back press or outside touch calls no method,
 * so the listener cannot tell it from no answer at all.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks the user to rate the app in the store: now, later, or never again.
 */
public class RateAppDialog extends BaseDialogFragment {
    /**
     * Null until setListener runs, and again after the system recreates the fragment; the buttons
     * then report nothing.
     */
    private Listener listener;

    public interface Listener {
        void onRateNow();

        void onNotNow();

        void onDoNotAsk();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.rate_app_dialog_title)
                .setMessage(R.string.rate_app_dialog_msg)
                .setPositiveButton(R.string.rate_app_dialog_rate_btn, (d, which) -> {
                    if (listener != null) listener.onRateNow();
                })
                .setNegativeButton(R.string.deprecated_version_dialog_negative_btn, (d, which) -> {
                    if (listener != null) listener.onNotNow();
                })
                .setNeutralButton(R.string.rate_app_dialog_never_btn, (d, which) -> {
                    if (listener != null) listener.onDoNotAsk();
                })
                .create();
    }
}
