package mask.watchers;

import android.widget.TextView;

import mask.MaskListener;

import ru.tinkoff.decoro.FormattedTextChangeListener;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.watchers.FormatWatcher;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

/**
 * A MaskWatcher on decoro's MaskFormatWatcher.
 */
public class MaskTextWatcher extends MaskFormatWatcher implements MaskWatcher {

    public MaskTextWatcher(MaskImpl mask) {
        super(mask);
    }

    @Override
    public void attachTo(TextView textView) {
        installOn(textView);
    }

    /**
     * The listener may veto a change before it is formatted (accept returning true) and hears
     * every formatted text.
     */
    @Override
    public void setListener(MaskListener listener) {
        setCallback(new FormattedTextChangeListener() {
            @Override
            public boolean beforeFormatting(String oldValue, String newValue) {
                return listener.accept(oldValue, newValue);
            }

            @Override
            public void onTextFormatted(FormatWatcher formatter, String newFormattedText) {
                listener.onMaskChanged(MaskTextWatcher.this, newFormattedText);
            }
        });
    }
}
