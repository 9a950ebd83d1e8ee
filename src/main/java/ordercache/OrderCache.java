/*
 * Keeps the process-wide set of orders keyed by id, plus the id of the selected order. Orders
 * arrive one at a time through putOrder and selectOrder, or all at once through
 * updateOrdersFromStates. That method replaces the whole set and carries locally held route and
 * payment data over to the selected order. The selection is stored only as an id, so
 * getSelectedOrder returns null whenever no order in the map has that id.
 */
package ordercache;

import android.location.Location;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import route.RoutePoint;

import paymentmethods.PaymentMethod;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

import app.order.OrderManager;

import addresses.OrderAddress;

public class OrderCache {
    private static OrderCache instance;

    /**
     * LongSparseArray keeps its keys in ascending order, so getAllOrders and getActiveOrders list
     * orders by id.
     */
    private final LongSparseArray<Order> orders = new LongSparseArray<>();
    private Long selectedOrderId;

    private OrderCache() {
    }

    public static OrderCache getInstance() {
        if (instance == null) {
            synchronized (OrderCache.class) {
                if (instance == null) {
                    instance = new OrderCache();
                }
            }
        }
        return instance;
    }


    public void clearSelection() {
        selectedOrderId = null;
    }

    public Order getSelectedOrder() {
        if (selectedOrderId == null) {
            return null;
        }
        return orders.get(selectedOrderId);
    }

    public List<Order> getAllOrders() {
        List<Order> list = new ArrayList<>();
        for (int i = 0; i < orders.size(); i++) {
            list.add(orders.valueAt(i));
        }
        return list;
    }

    public List<Order> getActiveOrders() {
        List<Order> allOids = new ArrayList<>();
        for (int i = 0; i < orders.size(); i++) {
            Order order = orders.valueAt(i);
            if (order != null && order.isActive()) {
                allOids.add(order);
            }
        }
        return allOids;
    }

    public void removeOrder(Order order) {
        if (order == null) {
            return;
        }

        long oid = order.getId();

        // selectedOrderId is unboxed for the == comparison, so ids are compared by value.
        if (selectedOrderId != null && selectedOrderId == oid)
            selectedOrderId = null;

        orders.remove(oid);
    }

    public void updateOrdersFromStates(List<OrderForStateResponse> ordersForState) {
        // The selected order's local fields must be read before orders.clear(), because
        // getSelectedOrder looks the order up in that map.
        Order oldSelectedOrder = getSelectedOrder();
        // -1 stands for no previous selection, in which case no new order receives the
        // carried-over fields.
        long newOid = -1L;
        PaymentMethod oldPayMethod = null;
        Location oldFrom = null;
        List<Integer> oldInterRc = null;
        RoutePoint[] oldAdditionalAddresses = null;
        Location oldTo = null;

        if (oldSelectedOrder != null) {
            newOid = getSelectedOrder().getId();
            oldPayMethod = getSelectedOrder().getPaymentMethod();
            oldFrom = getSelectedOrder().getFromLocation();
            oldInterRc = getSelectedOrder().getIntermediateIds();
            oldAdditionalAddresses = getSelectedOrder().getAdditionalPoints();
            oldTo = getSelectedOrder().getToLocation();
        }

        orders.clear();

        for (OrderForStateResponse orderForState : ordersForState) {
            Order newOrder = new Order(orderForState);
            if (newOid != -1L && newOrder.getId() == newOid) {
                newOrder.setPaymentMethod(oldPayMethod);
                newOrder.setFromLocation(oldFrom);
                newOrder.setToLocation(oldTo);
                // A null or empty list of intermediate ids is not copied, so the value built from
                // the state response is kept.
                if (oldInterRc != null && !oldInterRc.isEmpty()) {
                    newOrder.setIntermediateIds(oldInterRc);
                }
                newOrder.setAdditionalPoints(oldAdditionalAddresses);
            }
            // Every new order is compared with the previously selected one, which is null when
            // nothing was selected.
            boolean isPickupChanged = OrderManager.getInstance().isRouteChanged(oldSelectedOrder, newOrder);
            newOrder.setPickupChanged(isPickupChanged);

            orders.put(newOrder.getId(), newOrder);
        }
    }

    public void putOrder(Order newOrder) {
        orders.put(newOrder.getId(), newOrder);
    }

    /**
     * The id is selected even if no order has it yet. In that case a placeholder order with the
     * given position and addresses is stored, so getSelectedOrder returns it.
     */
    public void selectOrder(long oid, int positionNumber, List<OrderAddress> addressList) {
        selectedOrderId = oid;
        if (getSelectedOrder() == null) {
            Order createdOrder = new Order();
            createdOrder.setId(oid);
            createdOrder.setPositionNumber(positionNumber);
            if (addressList != null) {
                createdOrder.setAddresses(addressList);
            }

            putOrder(createdOrder);
        }
    }
}
