package ru.zenrenix.taxophone.view.adapters;

/**
 * Which orders a special transport list shows.
 */
public class ListModes {

    public enum ListMode {
        /** The bundles that are over. */
        HISTORY
    }
}
