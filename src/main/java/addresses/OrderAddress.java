package addresses;

/**
 * An address as an order point: empty when it has no text, undefined when it has no point, exact
 * when it is a confirmed place with a point.
 */
public interface OrderAddress {
    boolean isEmpty();

    boolean isUndefined();

    boolean isExact();
}
