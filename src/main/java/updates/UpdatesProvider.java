package updates;

import io.reactivex.Flowable;
import io.reactivex.processors.PublishProcessor;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

/**
 * Updates of the current order, for views that redraw the crew details on each one: the states
 * that the order's own screens poll (OrderManager.observeCurrentOrder) are passed on here, so such
 * a view never polls, nor makes an order current, on its own.
 */
public class UpdatesProvider {

    private static UpdatesProvider instance;

    private final PublishProcessor<Order> updates = PublishProcessor.create();

    public static UpdatesProvider getInstance() {
        if (instance == null) {
            instance = new UpdatesProvider();
        }
        return instance;
    }

    public Flowable<Order> getUpdates() {
        return updates.onBackpressureLatest();
    }

    public void publish(Order order) {
        updates.onNext(order);
    }
}
