package helpers;

import java.text.DecimalFormat;

/**
 * Formats a value with the given format at exactly the given number of fraction digits.
 */
public class NumberFormatterWithDigits {

    private final DecimalFormat format;
    private final int digits;

    /**
     * The format is copied, so the caller's instance keeps its own settings.
     */
    public NumberFormatterWithDigits(DecimalFormat format, int digits) {
        this.format = (DecimalFormat) format.clone();
        this.digits = digits;
        this.format.setMinimumFractionDigits(digits);
        this.format.setMaximumFractionDigits(digits);
    }

    /**
     * With no fraction digits the text is returned as given.
     */
    public String format(String text, double value) {
        if (digits <= 0) {
            return text;
        }
        return format.format(value);
    }
}
