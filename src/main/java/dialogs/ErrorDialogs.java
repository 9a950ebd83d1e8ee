/*
 * Static entry points pick a message resource and whether a call button appears, pack both into
 * the fragment arguments and show one non-cancellable instance under a fixed tag. onCreateDialog
 * rebuilds the alert from those arguments, so the choice survives recreation of the fragment.
 * Button clicks look up the activity at click time instead of keeping a listener.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Error dialogs of the start screens (service not configured, too many code requests, wrong
 * code). Only the service error offers a choice; its buttons report to the hosting activity,
 * which must implement Listener.
 */
public class ErrorDialogs extends BaseDialogFragment {
    /**
     * One tag for all three variants, so the duplicate check in show covers them together.
     */
    private static final String TAG = "ERROR_DIALOG_TAG";
    private static final String MESSAGE_ARG = "MESSAGE_ARG";
    private static final String CALL_ARG = "CALL_ARG";

    public interface Listener {
        void onPhoneClicked();

        void onDismiss();
    }

    public static void showServiceError(FragmentActivity activity) {
        show(activity, R.string.service_error_msg, true);
    }

    public static void showAuthLimit(FragmentActivity activity) {
        show(activity, R.string.auth_limit_error_msg, false);
    }

    public static void showWrongCode(FragmentActivity activity) {
        show(activity, R.string.auth_wrong_code_error_msg, false);
    }

    private static void show(FragmentActivity activity, int messageId, boolean withCall) {
        // A request made while any variant is already added is dropped, even with another message:
        // showWrongCode during the service error changes nothing.
        if (activity.getSupportFragmentManager().findFragmentByTag(TAG) != null) {
            return;
        }
        ErrorDialogs dialog = new ErrorDialogs();
        Bundle args = new Bundle();
        args.putInt(MESSAGE_ARG, messageId);
        args.putBoolean(CALL_ARG, withCall);
        dialog.setArguments(args);
        // Back press and outside touches cannot close it, so the service error ends only through
        // its two buttons and the others only through OK.
        dialog.setCancelable(false);
        dialog.show(activity.getSupportFragmentManager(), TAG, activity);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(requireArguments().getInt(MESSAGE_ARG));
        if (requireArguments().getBoolean(CALL_ARG)) {
            builder.setPositiveButton(R.string.call_and_exit_dialog_call_btn, (d, which) -> {
                if (getListener() != null) getListener().onPhoneClicked();
            }).setNegativeButton(R.string.dialog_close_btn, (d, which) -> {
                if (getListener() != null) getListener().onDismiss();
            });
        } else {
            builder.setPositiveButton(R.string.app_ok, null);
        }
        return builder.create();
    }

    /**
     * Null when the fragment is detached or the activity does not implement Listener; the clicks
     * are then ignored, but the dialog still closes.
     */
    private Listener getListener() {
        return getActivity() instanceof Listener ? (Listener) getActivity() : null;
    }
}
