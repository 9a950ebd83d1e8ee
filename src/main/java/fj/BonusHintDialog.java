/*
 * Builds a yes/no alert about bonuses and forwards each tap to the host's listener: yes calls
 * onClientInfoReceived and no calls onBonusAccepted. With no listener set, either button only
 * closes the dialog.
 */
package fj;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Offers to pay for the order with bonuses: yes turns them on, no turns them off.
 */
public class BonusHintDialog extends BaseDialogFragment {
    private Listener listener;

    public interface Listener {
        void onClientInfoReceived();

        void onBonusAccepted();
    }

    /**
     * The listener lives in a plain field, so a fragment the system recreates starts with null
     * until the host sets it again.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.main_menu_bonus_title)
                .setMessage(R.string.bonus_hint_dialog_msg)
                .setPositiveButton(R.string.app_yes, (d, which) -> {
                    if (listener != null) listener.onClientInfoReceived();
                })
                .setNegativeButton(R.string.app_no, (d, which) -> {
                    if (listener != null) listener.onBonusAccepted();
                })
                .create();
    }
}
