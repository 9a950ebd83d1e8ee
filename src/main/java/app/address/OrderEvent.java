package app.address;

/**
 * The route slot an order check points at: 0 is the departure, stops follow from 1, and the
 * arrival is always the last slot whatever the stop count.
 */
public class OrderEvent {

    public static final OrderEvent DEPARTURE = new OrderEvent(0);
    public static final OrderEvent ARRIVAL = new OrderEvent(-1);

    private final int slot;

    public OrderEvent(int slot) {
        this.slot = slot;
    }
}
