package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Retry-or-call dialogs of the start screens (no connection, no companies). The buttons report to
 * the hosting activity, which must implement ConfirmListener, so they keep working after the
 * activity is recreated.
 */
public class ConfirmDialogs extends BaseDialogFragment {
    private static final String TAG = "CONFIRM_DIALOG_TAG";
    private static final String MESSAGE_ARG = "MESSAGE_ARG";

    public interface ConfirmListener {
        void onRetryClicked();

        void onShareClicked();

        void onHelpRequested();
    }

    public static void showConnectionError(FragmentActivity activity) {
        show(activity, R.string.connection_error_msg);
    }

    public static void showNoCompanies(FragmentActivity activity) {
        show(activity, R.string.no_companies_msg);
    }

    /**
     * Only one such dialog is shown at a time; a second request while one is up is dropped.
     */
    private static void show(FragmentActivity activity, int messageId) {
        if (activity.getSupportFragmentManager().findFragmentByTag(TAG) != null) {
            return;
        }
        ConfirmDialogs dialog = new ConfirmDialogs();
        Bundle args = new Bundle();
        args.putInt(MESSAGE_ARG, messageId);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.show(activity.getSupportFragmentManager(), TAG, activity);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(requireArguments().getInt(MESSAGE_ARG))
                .setPositiveButton(R.string.app_error_dialog_btn, (d, which) -> {
                    if (getListener() != null) getListener().onRetryClicked();
                })
                .setNeutralButton(R.string.call_and_exit_dialog_call_btn, (d, which) -> {
                    if (getListener() != null) getListener().onShareClicked();
                })
                .setNegativeButton(R.string.dialog_close_btn, (d, which) -> {
                    if (getListener() != null) getListener().onHelpRequested();
                })
                .create();
    }

    private ConfirmListener getListener() {
        return getActivity() instanceof ConfirmListener ? (ConfirmListener) getActivity() : null;
    }
}
