/*
 * Dismisses each DialogFragment held by one fragment manager, allowing state loss so the call also
 * works after state is saved.
 */
package utils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class DialogUtils {

    private DialogUtils() {
    }

    /**
     * Closes every dialog the fragment manager shows.
     */
    public static void dismissDialogs(FragmentManager fragmentManager) {
        // Only this manager's own fragments are looked at, not those of child fragment managers.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }
}
