package ru.zenrenix.taxophone.provider.order_provider.internal;

import io.reactivex.Flowable;
import io.reactivex.Single;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

/**
 * Where OrderManager gets order states from: the server's getOrderStateRequest, through
 * OrderStateFetcher.
 */
public class OrderRepository {

    /** The current order's state, polled every 10 s. */
    public static Flowable<OrderForStateResponse> observeCurrentOrder() {
        return OrderStateFetcher.observeOrderState();
    }

    public static Single<OrderForStateResponse> loadState(long orderId) {
        return OrderStateFetcher.loadOrderStateById(orderId);
    }

    /** The state of the order a push or link names by its token. */
    public static Single<OrderForStateResponse> loadStateByToken(String token) {
        return OrderStateFetcher.loadOrderStateByQuery(token);
    }

    /** The state of an order shared with the rider, asked for with the reduced request. */
    public static Single<OrderForStateResponse> loadSharedState(String orderId) {
        return OrderStateFetcher.loadOrderStateSimple(orderId);
    }
}
