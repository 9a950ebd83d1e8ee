package app.payments;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The Google Pay transactions kept by store.OrderStore: the current one and those saved per order.
 */
public class PaymentCache {

    public static void clear() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TaxophoneApplication.instance());
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.equals("pay_gpay") || key.startsWith("pay_slot_gpay_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
