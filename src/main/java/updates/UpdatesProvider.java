package updates;

import app.order.OrderManager;

import io.reactivex.Flowable;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

/**
 * Updates of the current order, for views that redraw the crew details on each one.
 */
public class UpdatesProvider {

    private static UpdatesProvider instance;

    public static UpdatesProvider getInstance() {
        if (instance == null) {
            instance = new UpdatesProvider();
        }
        return instance;
    }

    public Flowable<Order> getUpdates() {
        return OrderManager.getInstance().observeCurrentOrder();
    }
}
