package ru.zenrenix.taxophone.view.activities.base;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * Base of the screens that work on places of the current city: the city list and the favourite
 * addresses. Both build launcher shortcuts to a favourite address.
 */
public abstract class BaseCityActivity extends BaseActivity {

    /**
     * A launcher shortcut intent: it starts the app, and InitialActivity reads FAVORITE_ID to
     * select that favourite as the departure.
     */
    protected Intent createShortcutIntent(int remoteId) {
        Intent intent = new Intent(this, InitialActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("FAVORITE_ID", (long) remoteId);
        return intent;
    }

    /**
     * Warns that the active orders belong to the current company; the change runs only on yes.
     */
    protected void showActiveOrdersDialog(Runnable onConfirmed) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.active_orders_city_change_msg)
                .setPositiveButton(R.string.app_yes, (dialog, which) -> onConfirmed.run())
                .setNegativeButton(R.string.app_no, null)
                .show();
    }
}
