package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Chat messages keep their line breaks; emoji and other characters outside the basic plane and
 * the other control characters are dropped.
 */
public class MessageInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder result = new StringBuilder(end - start);
        boolean changed = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c == '\n' || (!Character.isSurrogate(c) && !Character.isISOControl(c))) {
                result.append(c);
            } else {
                changed = true;
            }
        }
        return changed ? result : null;
    }
}
