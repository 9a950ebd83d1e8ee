package mask;

import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.slots.Slot;

public class HtmlParser {

    private HtmlParser() {
    }

    /**
     * A mask of the slots that takes no input past its last slot.
     */
    public static MaskImpl createFormatter(Slot[] slots) {
        return MaskImpl.createTerminated(slots);
    }
}
