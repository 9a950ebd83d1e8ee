package ru.zenrenix.taxophone.view.activities.base;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.taxophone.R;

/**
 * Base of the list and form screens that show their parts as fragments.
 */
public abstract class BaseActivity3 extends BaseActivity {

    /**
     * Special transport lists are shown only to clients who may order it.
     */
    protected boolean isCrewListAvailable() {
        return isBundlesEnabled();
    }

    /**
     * A fragment transaction may be committed only while the screen is alive and its state is not
     * saved yet.
     */
    protected boolean canCommit() {
        return !isFinishing() && !isDestroyed() && !getSupportFragmentManager().isStateSaved();
    }

    /**
     * Shows fragment in the container; with addToBackStack, back returns to what was there.
     */
    protected void replaceFragment(int containerId, Fragment fragment, boolean addToBackStack) {
        if (!canCommit()) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * No taxi company serves the chosen place: retry loads the company list again.
     */
    protected void showNoCompaniesDialog(Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.no_companies_msg)
                .setPositiveButton(R.string.app_error_dialog_btn, (dialog, which) -> restartLoading())
                .setNegativeButton(R.string.app_ok, null)
                .show();
    }
}
