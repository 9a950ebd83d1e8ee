/*
 * Gives subclasses two helpers that show or hide the soft keyboard for a given view through the
 * system InputMethodManager.
 */
package app.base;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments, with the keyboard helpers their input fields use.
 */
public abstract class BaseFragment extends Fragment {

    protected void showKeyboard(View view) {
        // Focus comes first, since the input method is shown for the focused view.
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    protected void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Hides by the view's window token with no flags.
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
