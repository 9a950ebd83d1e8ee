package types;

/**
 * What the bottom menu is showing.
 */
public enum DisplayType {
    EDITING_ALL_ADDRESS
}
