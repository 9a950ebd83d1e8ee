package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

/**
 * A row of the orders list: an order the server created, or the client's draft not sent yet.
 */
public interface OrderListItem {

    enum Type {
        CREATED, UNCREATED
    }

    long getId();

    Type getType();
}
