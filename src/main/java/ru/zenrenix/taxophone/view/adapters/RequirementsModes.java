package ru.zenrenix.taxophone.view.adapters;

/**
 * Modes of the requirements list.
 */
public class RequirementsModes {

    public enum ListMode {
        /** Options of the order being made; values can be changed. */
        PARAMS,
        /** Options of an order in progress, shown read-only. */
        STATUS,
        /** Options of a past order, shown read-only. */
        HISTORY
    }

    /**
     * Which way the plus and minus buttons step a number.
     */
    public enum StepDirection {
        ADD,
        SUB
    }
}
