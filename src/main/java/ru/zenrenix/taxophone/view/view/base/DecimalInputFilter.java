/*
 * Filters each edit by rebuilding the inserted text one character at a time, checked against the
 * text that will remain around it. It returns null to accept the insertion unchanged, or the
 * reduced text when something was dropped.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

import helpers.NumberUtils;

/**
 * Lets digits, a leading minus and one decimal separator through. Any of the accepted separators
 * may be typed; a second one is dropped.
 */
public class DecimalInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String separators = NumberUtils.getDecimalSeparators();
        // Removes the range being replaced, so typing over the existing separator lets a new one
        // through.
        String kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length());
        boolean hasSeparator = containsAny(kept, separators);

        StringBuilder result = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isDigit(c)) {
                result.append(c);
            } else if (separators.indexOf(c) >= 0 && !hasSeparator) {
                result.append(c);
                hasSeparator = true;
            } else if (c == '-' && dstart == 0 && i == start && !kept.startsWith("-")) {
                result.append(c);
            }
        }
        // Null tells the framework to keep the source as typed.
        return result.length() == end - start ? null : result;
    }

    private static boolean containsAny(String text, String chars) {
        for (int i = 0; i < chars.length(); i++) {
            if (text.indexOf(chars.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }
}
