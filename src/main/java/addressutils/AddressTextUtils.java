package addressutils;

/**
 * Splits typed or shown address text into street and house parts.
 */
public class AddressTextUtils {

    private AddressTextUtils() {
    }

    /**
     * Trimmed, with runs of spaces made single; "" for null.
     */
    public static String normalize(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }

    public static String formatAddress(String text) {
        return normalize(text);
    }

    /**
     * The house number: the last word that starts with a digit, such as "5" in "Main St 5" or
     * "12/1" in "Lenina, 12/1". Null when there is none.
     */
    public static String extractHouse(String text) {
        String[] words = normalize(text).split("[ ,]+");
        for (int i = words.length - 1; i >= 0; i--) {
            if (!words[i].isEmpty() && Character.isDigit(words[i].charAt(0))) {
                return words[i];
            }
        }
        return null;
    }

    /**
     * The street: the text before the first comma, such as "Main St" in "Main St, 5, Springfield".
     */
    public static String extractStreet(String text) {
        String normalized = normalize(text);
        int comma = normalized.indexOf(',');
        return comma >= 0 ? normalized.substring(0, comma).trim() : normalized;
    }
}
