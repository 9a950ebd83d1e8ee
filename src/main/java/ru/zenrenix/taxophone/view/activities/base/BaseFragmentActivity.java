package ru.zenrenix.taxophone.view.activities.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import dialogs.ConfirmDialogs;

/**
 * Base of the list and form screens that show their parts as fragments.
 */
public abstract class BaseFragmentActivity extends BaseActivity {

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
     * No taxi company serves the chosen place: the dialog offers retry, a call and close, and
     * reports them to the screen's ConfirmDialogs.ConfirmListener.
     */
    protected void showNoCompaniesDialog(FragmentActivity activity) {
        if (activity.isFinishing()) {
            return;
        }
        ConfirmDialogs.showNoCompanies(activity);
    }
}
