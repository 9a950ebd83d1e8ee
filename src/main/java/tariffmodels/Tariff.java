package tariffmodels;

/**
 * The tariff chosen for the order.
 */
public class Tariff {
}
