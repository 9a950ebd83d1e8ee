package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps typed text to what an order field can hold: emoji and other characters outside the basic
 * plane and control characters are dropped, and a line break becomes a space.
 */
public class TextInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder result = new StringBuilder(end - start);
        boolean changed = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c == '\n' || c == '\r') {
                result.append(' ');
                changed = true;
            } else if (isAllowed(c)) {
                result.append(c);
            } else {
                changed = true;
            }
        }
        return changed ? result : null;
    }

    protected boolean isAllowed(char c) {
        return !Character.isSurrogate(c) && !Character.isISOControl(c);
    }
}
