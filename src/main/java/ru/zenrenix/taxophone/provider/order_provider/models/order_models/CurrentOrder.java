package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

/**
 * The order the main screen is following.
 */
public interface CurrentOrder {

    /**
     * Whether the order's route is shown as a list of its stops.
     */
    boolean isRouteMode();
}
