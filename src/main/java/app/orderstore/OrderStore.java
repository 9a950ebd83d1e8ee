package app.orderstore;

import java.util.ArrayList;
import java.util.List;

import address.Address;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

/**
 * The rider's orders as last loaded from the server, and the one the screens show (the current
 * order).
 */
public class OrderStore {

    private static OrderStore instance;

    private List<Order> orders = new ArrayList<>();
    private Order currentOrder;

    public static OrderStore getInstance() {
        if (instance == null) {
            instance = new OrderStore();
        }
        return instance;
    }

    /** Never null. */
    public List<Order> getOrders() {
        return orders;
    }

    /**
     * The orders of the server's state answers. The current order stays current while the list
     * still holds an order with its id.
     */
    public synchronized void setOrders(List<? extends OrderForStateResponse> states) {
        List<Order> loaded = new ArrayList<>();
        if (states != null) {
            for (OrderForStateResponse state : states) {
                loaded.add(state == null || state instanceof Order ? (Order) state : new Order(state));
            }
        }
        orders = loaded;
        currentOrder = currentOrder != null ? find(currentOrder.getId()) : null;
    }

    public synchronized List<Order> getActiveOrders() {
        List<Order> active = new ArrayList<>();
        for (Order order : orders) {
            if (order != null && order.isActive()) {
                active.add(order);
            }
        }
        return active;
    }

    public Order getCurrentOrder() {
        return currentOrder;
    }

    /**
     * Makes the order with this id current. An order the list does not hold yet (one just created)
     * is added with the addresses it was created with, until its state arrives.
     */
    public synchronized void selectOrder(long orderId, int clientId, List<Address> addresses) {
        Order order = find(orderId);
        if (order == null) {
            order = new Order();
            order.setId(orderId);
            if (addresses != null) {
                order.setAddresses(addresses);
            }
            orders.add(order);
        }
        currentOrder = order;
    }

    /** The new state of the current order replaces the old one, in the list too. */
    public synchronized void updateCurrentOrder(Order order) {
        currentOrder = order;
        refresh(order);
    }

    /** Puts the order into the list in place of the one with its id (or adds it). */
    public synchronized void refresh(Order order) {
        if (order == null) {
            return;
        }
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i) != null && orders.get(i).getId() == order.getId()) {
                orders.set(i, order);
                return;
            }
        }
        orders.add(order);
    }

    public synchronized void clear() {
        orders = new ArrayList<>();
        currentOrder = null;
    }

    private Order find(long orderId) {
        for (Order order : orders) {
            if (order != null && order.getId() == orderId) {
                return order;
            }
        }
        return null;
    }
}
