package enums;

/**
 * How far the order panel is opened.
 */
public enum ContainerState {
    COLLAPSED, EXPANDED, SELECTION, STATUS
}
