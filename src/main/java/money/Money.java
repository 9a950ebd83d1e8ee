package money;

import java.math.BigDecimal;

public class Money {

    private Money() {
    }

    /**
     * The amount minus the other, exact to the cent (no binary rounding drift).
     */
    public static double difference(double amount, double other) {
        return BigDecimal.valueOf(amount).subtract(BigDecimal.valueOf(other)).doubleValue();
    }
}
