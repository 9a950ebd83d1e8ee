package route;

/**
 * A stop of an order being edited.
 */
public class OrderStop {
}
