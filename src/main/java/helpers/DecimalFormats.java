package helpers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Shared number formats: amounts with up to two decimals, estimates (ratings) with one.
 */
public class DecimalFormats {

    private static final DecimalFormat decimalFormat = createDecimalFormat();
    private static final DecimalFormat integerFormat = createIntegerFormat();

    private DecimalFormats() {
    }

    /** Up to two decimals, no grouping, in the current locale. */
    public static DecimalFormat createDecimalFormat() {
        return new DecimalFormat("0.##");
    }

    public static DecimalFormat createIntegerFormat() {
        return new DecimalFormat("0");
    }

    public static DecimalFormat getDecimalFormat() {
        return decimalFormat;
    }

    public static DecimalFormat getIntegerFormat() {
        return integerFormat;
    }

    /** Rounded half up to two decimals. */
    public static double round(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public static String format(double value) {
        return createDecimalFormat().format(value);
    }

    /** The value as text with a "." point, the form parse reads back. */
    public static String toText(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    public static String formatValue(double value) {
        return toText(value);
    }

    /** 0 for empty or non-numeric text. */
    public static double parse(String text) {
        return NumberUtils.parseDouble(text);
    }

    public static double parseValue(String text) {
        return parse(text);
    }

    /** One decimal, such as 4.8. */
    public static String formatEstimate(double value) {
        return new DecimalFormat("0.0").format(value);
    }
}
