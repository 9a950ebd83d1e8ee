package ru.zenrenix.taxophone.view.view;

/**
 * Whether a panel of the order screen is showing.
 */
public class OrderDisplayStates {

    public enum OrderDisplayState {
        VISIBLE,
        HIDDEN
    }
}
