package orderinfo;

import java.io.Serializable;

/**
 * One item of a past order's details.
 */
public class OrderItem implements Serializable {
}
