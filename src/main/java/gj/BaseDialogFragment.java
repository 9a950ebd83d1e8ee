package gj;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's dialogs: a DialogFragment that can also be shown on behalf of an activity and
 * closed by its tag.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Closes the dialog shown under the tag; a tag with no dialog, or with another kind of
     * fragment, is ignored.
     */
    public static void dismissByTag(FragmentManager manager, String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismiss();
        }
    }

    public void showWithTag(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    /**
     * Shows nothing while the activity is finishing, since the dialog would be closed with it.
     */
    public void show(FragmentManager manager, String tag, Activity activity) {
        if (!activity.isFinishing()) {
            show(manager, tag);
        }
    }
}
