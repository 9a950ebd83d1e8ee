package mask.watchers;

import android.widget.TextView;

import mask.MaskListener;

/**
 * Formats a text field's input with a mask as the user types.
 */
public interface MaskWatcher {

    void attachTo(TextView textView);

    void setListener(MaskListener listener);
}
