/*
 * True for null text as well as for text of length zero.
 */
package util;

public class CharSequenceUtils {

    private CharSequenceUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
