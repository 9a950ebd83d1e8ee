package optionsprovider;

import io.reactivex.Single;

import options.OrderOptions;

/**
 * The options typed for an order (comment, entrance, apartment).
 */
public class OrderOptionsProvider {

    public interface OptionsSource {
        Single<OrderOptions> load();
    }

    private static OrderOptionsProvider instance;

    public static OrderOptionsProvider getInstance() {
        if (instance == null) {
            instance = new OrderOptionsProvider();
        }
        return instance;
    }

    /**
     * Each load starts the options over with a new, empty set.
     */
    public OptionsSource getOptionsSource() {
        return () -> Single.fromCallable(OrderOptions::new);
    }
}
