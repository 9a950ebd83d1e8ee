/*
 * Strips every non-digit from the inserted text.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only digits through.
 */
public class NumericInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder result = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isDigit(c)) {
                result.append(c);
            }
        }
        // Character.isDigit also accepts digits from other scripts, not only 0 to 9.
        return result.length() == end - start ? null : result;
    }
}
