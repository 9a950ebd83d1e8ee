package slot;

import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.slots.Slot;

/**
 * Mask slots for the mask parsers.
 */
public class HtmlNoOpHandler {

    private HtmlNoOpHandler() {
    }

    /**
     * A fixed character of the mask, such as a separator; typing skips over it.
     */
    public static Slot createNoOpSlot(char character) {
        return PredefinedSlots.hardcodedSlot(character);
    }

    /**
     * An input place of the mask ('_' in its text), taking one digit.
     */
    public static Slot createWildcardSlot() {
        return PredefinedSlots.digit();
    }
}
