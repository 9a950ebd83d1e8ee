package helpers;

public class StringHelper {

    private StringHelper() {
    }

    /**
     * The text repeated count times; a count of 0 or less gives "".
     */
    public static String repeat(String text, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(text);
        }
        return builder.toString();
    }
}
