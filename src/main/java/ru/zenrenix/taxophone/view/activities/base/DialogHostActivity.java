package ru.zenrenix.taxophone.view.activities.base;

/**
 * The activity that views hand to their dialogs: any screen of the app is one, so a view can show
 * a dialog fragment through its context's fragment manager.
 */
public class DialogHostActivity extends DialogsActivity {
}
