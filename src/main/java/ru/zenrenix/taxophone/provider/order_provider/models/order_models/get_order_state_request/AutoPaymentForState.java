package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * The automatic payment of an order. Both statuses take "success", "failed" or "waiting_confirm";
 * hold is the amount held on the card before the trip ends.
 */
@Keep
public class AutoPaymentForState {

    private String status;
    private String holdStatus;
    private OrdersHistoryItem.PaySystem paySystem;

    public String getStatus() {
        return status;
    }

    public String getHoldStatus() {
        return holdStatus;
    }

    public OrdersHistoryItem.PaySystem getPaySystem() {
        return paySystem;
    }
}
