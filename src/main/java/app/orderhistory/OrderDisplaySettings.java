/*
 * Reads display preferences from the SettingsStorage singleton on each call: the number of orders
 * to show, and whether order numbers are shown, which is the negation of the stored hide flag.
 */
package app.orderhistory;

import settings.SettingsStorage;

public class OrderDisplaySettings {
    public int getOrdersCount() {
        return SettingsStorage
                .getInstance()
                .getInt("orders_count");
    }

    /**
     * true - номер отображается
     * false - номер не отображается
     */
    public boolean isOrderIdVisible() {
        return !SettingsStorage
                .getInstance()
                .getBoolean("hide_order_id");
    }
}
