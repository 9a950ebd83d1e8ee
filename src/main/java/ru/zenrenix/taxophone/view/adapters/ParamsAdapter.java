package ru.zenrenix.taxophone.view.adapters;

/**
 * Names how an address panel shows its parameters.
 */
public class ParamsAdapter {

    public enum DisplayMode {
        PARAMS
    }
}
