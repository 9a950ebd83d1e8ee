/*
 * Extends the base parser so digits become input slots and other characters become fixed slots,
 * while '_' still becomes a wildcard.
 */
package mask.parser;

import slot.HtmlNoOpHandler;
import ru.tinkoff.decoro.slots.Slot;
import slot.SlotFactoryKt;
import slot.SlotOptions;

public class DigitMaskParser extends MaskParser {

	private int slotKind;

	@Override
	public Slot[] parse(CharSequence mask) {
		slotKind = 3;

		return super.parse(mask);
	}

	@Override
	protected Slot createSlot(char letter) {

		if (! Character.isDigit(letter)) {
			slotKind = 3;
			Slot r = HtmlNoOpHandler.createNoOpSlot(letter);
			// every non-digit except '+' gets the fixed id
			return letter == '+' ? r : r.withTags(Slot.TAG_DECORATION);
		}

		Slot r = new Slot(slotKind, letter, SlotFactoryKt.create(new SlotOptions()));
		// Only a run's first digit gets kind 3: for "12-3", '1' gets 3, '2' gets 2 and '3' gets 3;
		// '_' never resets the run.
		slotKind = 2;

		return r;
	}

}
