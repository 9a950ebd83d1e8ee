package helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Text helpers for numbers, HTML pages and links.
 */
public class NumberFormatter {

    private NumberFormatter() {
    }

    public static String repeat(String text, int count) {
        return StringHelper.repeat(text, count);
    }

    /**
     * A format pattern for an amount: whole amounts without decimals, others with two.
     */
    public static String getFormat(double amount) {
        return amount == Math.floor(amount) ? "%.0f" : "%.2f";
    }

    /**
     * A format pattern for a rating, shown with one decimal.
     */
    public static String getRatingPattern(double rating) {
        return "%.1f";
    }

    /**
     * The text with characters start to end (exclusive) in the colour. An out-of-range start,
     * such as -1 from a failed indexOf, leaves the text plain.
     */
    public static CharSequence colorizeRange(String text, int start, int end, int color) {
        SpannableString spannable = new SpannableString(text);
        if (start >= 0 && end <= text.length() && start < end) {
            spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * A full UTF-8 page with a mobile viewport around the HTML fragment.
     */
    public static String wrapHtml(String body) {
        return "<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "</head><body>" + (body != null ? body : "") + "</body></html>";
    }

    public static String prepareHtml(String html) {
        return wrapHtml(html);
    }

    /**
     * The text with its first letter in upper case.
     */
    public static String format(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * Opens the link in a browser; the new task flag lets an application context start it.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
