package paymentmethods;

import androidx.annotation.Keep;

import java.util.TimeZone;

/**
 * The time zone an order's times are given in, as its offset from UTC.
 */
@Keep
public class PaymentMethod {

    /** The device's own time zone. */
    public static final PaymentMethod DEFAULT =
            new PaymentMethod(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);

    private int offsetMinutes;

    public PaymentMethod(int offsetMinutes) {
        this.offsetMinutes = offsetMinutes;
    }

    public int getOffsetMinutes() {
        return offsetMinutes;
    }
}
