package slot;

/**
 * How a mask slot is built; the default options make a plain digit slot.
 */
public class SlotOptions {
}
