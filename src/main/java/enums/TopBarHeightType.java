package enums;

/**
 * The height of the top bar: the usual one or the lower one.
 */
public enum TopBarHeightType {
    NORMAL,
    SMALL
}
