/*
 * Maps each mask character to one slot: '_' becomes a wildcard, and every other character goes
 * through createSlot, which subclasses override.
 */
package mask.parser;

import slot.HtmlNoOpHandler;
import ru.tinkoff.decoro.slots.Slot;
import util.CharSequenceUtils;

public class MaskParser {
	public Slot[] parse(CharSequence mask) {
		// An empty mask throws; otherwise the array holds exactly one slot per character, in
		// order.
		if (CharSequenceUtils.isEmpty(mask))
			throw new IllegalArgumentException("String representation of the mask's slots is empty");

		var r = new Slot[mask.length()];

		for (int i = 0, k = mask.length(); i < k; i ++) {
			var c = mask.charAt(i);
			r[i] = charToSlot(c);
		}

		return r;
	}

	protected Slot charToSlot(char letter) {
		if (letter == '_') {
			return createWildcardSlot();
		}
		return createSlot(letter);
	}

	protected Slot createSlot(char letter) {
		return HtmlNoOpHandler.createNoOpSlot(letter);
	}

	protected Slot createWildcardSlot() {
		return HtmlNoOpHandler.createWildcardSlot();
	}
}
