package menu_types;

/**
 * A way of paying the main menu offers.
 */
public class PaymentType {
}
