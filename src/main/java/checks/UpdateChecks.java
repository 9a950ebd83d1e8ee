package checks;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

public class UpdateChecks {

    private UpdateChecks() {
    }

    /**
     * An order update concerns the crew details once the order has a crew.
     */
    public static boolean check(Order order) {
        return order != null && order.getCrew() != null;
    }
}
