package ru.zenrenix.taxophone.view.activities.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The activity that views hosting dialogs expect as their context: one with a support fragment
 * manager the dialogs can be shown on.
 */
public abstract class DialogsActivity extends AppCompatActivity {
}
