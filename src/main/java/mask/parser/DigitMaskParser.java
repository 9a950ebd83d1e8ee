package mask.parser;

import slot.HtmlNoOpHandler;
import slot.MaskSlot;
import slot.SlotFactoryKt;
import slot.SlotOptions;

public class DigitMaskParser extends MaskParser {

	private int slotKind;

	@Override
	public MaskSlot[] parse(CharSequence mask) {
		// Reset on each call so a reused parser starts every mask in kind 3.
		slotKind = 3;

		return super.parse(mask);
	}

	@Override
	protected MaskSlot createSlot(char letter) {

		if (! Character.isDigit(letter)) {
			slotKind = 3;
			MaskSlot r = HtmlNoOpHandler.createNoOpSlot(letter);
			// every non-digit except '+' gets the fixed id
			return letter == '+' ? r : r.withId(14779);
		}

		MaskSlot r = new MaskSlot(slotKind, letter, SlotFactoryKt.create(new SlotOptions()));
		// Only the first digit of a run gets kind 3; a '_' between digits does not restart the
		// run.
		slotKind = 2;

		return r;
	}

}
