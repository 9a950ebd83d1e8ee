package slot;

import ru.tinkoff.decoro.slots.Slot;
import ru.tinkoff.decoro.slots.SlotValidatorSet;

/**
 * One position of an input mask, held as a decoro Slot: its input rules, its fixed character
 * (null for an input position) and the validators for typed characters.
 */
public class MaskSlot {
    private final Slot slot;

    public MaskSlot(int rules, Character value, SlotValidatorSet validators) {
        this.slot = new Slot(rules, value, validators);
    }

    /**
     * Tags the slot; Slot.TAG_DECORATION (14779) marks a decoration the formatter may drop.
     */
    public MaskSlot withId(int id) {
        slot.withTags(id);
        return this;
    }
}
