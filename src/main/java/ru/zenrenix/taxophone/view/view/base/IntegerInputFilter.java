/*
 * Drops every inserted character that is neither a digit nor one of the allowed characters. It
 * returns null when nothing was removed.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets digits through, and the characters given to {@link #setAllowedChars(String)}.
 */
public class IntegerInputFilter implements InputFilter {

    /**
     * With the empty default, only digits pass.
     */
    private String allowedChars = "";

    public void setAllowedChars(String allowedChars) {
        this.allowedChars = allowedChars;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder result = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isDigit(c) || allowedChars.indexOf(c) >= 0) {
                result.append(c);
            }
        }
        // Equal lengths mean every character passed, so null keeps the source as it is.
        return result.length() == end - start ? null : result;
    }
}
