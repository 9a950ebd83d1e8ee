package state;

import app.order.OrderManager;

public class OrderStateManager {

    private static OrderStateManager instance;

    public static OrderStateManager getInstance() {
        if (instance == null) {
            instance = new OrderStateManager();
        }
        return instance;
    }

    /**
     * True while the current order is in one of the active statuses.
     */
    public boolean hasActiveOrder() {
        return OrderManager.getInstance().isOrderActive();
    }
}
