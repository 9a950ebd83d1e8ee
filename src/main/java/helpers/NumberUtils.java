package helpers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.Random;

/**
 * Number parsing and rounding. The parse methods never throw: text that is not a number gives
 * the fallback each one names.
 */
public class NumberUtils {

    private static final Random random = new Random();

    private NumberUtils() {
    }

    /**
     * Rounds half up to the given number of decimal places.
     */
    public static double round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The current locale's decimal separator, such as "." or ",".
     */
    public static String getDecimalSeparator() {
        return String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
    }

    /**
     * Every separator accepted in typed numbers.
     */
    public static String getDecimalSeparators() {
        return ".,";
    }

    /**
     * Digits after the point in the float's shortest text form, so 2.5f gives 1 and 3.0f gives 0.
     */
    public static int getFractionDigits(float value) {
        String text = new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
        int point = text.indexOf('.');
        return point < 0 ? 0 : text.length() - point - 1;
    }

    public static int countDecimals(float value) {
        return getFractionDigits(value);
    }

    /** 0 for null or non-numeric text. */
    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static int toInt(String text) {
        return parseInt(text);
    }

    /** 0 for null or non-numeric text. */
    public static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** 0 for null or non-numeric text; a comma counts as the decimal point. */
    public static double parseDouble(String text) {
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return 0d;
        }
    }

    public static double parseDecimal(String text) {
        return parseDouble(text);
    }

    /** -1 for null or non-numeric text. */
    public static int parseNumber(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static int toNumber(String text) {
        return parseNumber(text);
    }

    public static boolean isNumber(String text) {
        try {
            Integer.parseInt(text.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A random whole number from min to max, both included.
     */
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    public static double orDefault(Double value, double defaultValue) {
        return value != null ? value : defaultValue;
    }
}
