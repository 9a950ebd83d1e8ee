package mask;

import mask.watchers.MaskWatcher;

/**
 * Hears a masked input. accept decides whether a change from the old to the new text is applied;
 * onMaskChanged gets the formatted text after it.
 */
public interface MaskListener {
    boolean accept(String oldValue, String newValue);

    void onMaskChanged(MaskWatcher maskWatcher, String formatted);
}
