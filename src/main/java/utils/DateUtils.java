package utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import paymentmethods.PaymentMethod;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

/**
 * Dates in the server's text form, "yyyyMMddHHmmss", and in the forms shown to the user. A
 * server time is the wall-clock time of the order's place; parsed without a zone, it gives a
 * Date whose device-local fields show that wall-clock time.
 */
public class DateUtils {

    private static final String SERVER_PATTERN = "yyyyMMddHHmmss";
    private static final String ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";
    private static final String TIME_PATTERN = "HH:mm";
    private static final String DATE_TIME_PATTERN = "dd.MM.yyyy HH:mm";
    private static final String SHORT_DATE_TIME_PATTERN = "dd.MM HH:mm";

    private DateUtils() {
    }

    // region Server text

    /** Null for null or unparsable text. */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(SERVER_PATTERN, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Null for null or unparsable text. */
    public static Calendar parseCalendar(String text) {
        Date date = parseDate(text);
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static Calendar toCalendar(String text) {
        return parseCalendar(text);
    }

    /**
     * Reads an ISO 8601 time with an offset, such as "2024-05-01T12:30:00+03:00"; null when it
     * does not parse.
     */
    public static Calendar parseIsoToCalendar(String text) {
        if (text == null) {
            return null;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(ISO_PATTERN, Locale.US).parse(text));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    /** The date's device-local fields in server form. */
    public static String format(Date date) {
        return new SimpleDateFormat(SERVER_PATTERN, Locale.US).format(date);
    }

    public static String formatDate(Date date) {
        return format(date);
    }

    /**
     * The moment in server form, as the wall-clock time of the zone.
     */
    public static String format(Date date, PaymentMethod zone) {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_PATTERN, Locale.US);
        format.setTimeZone(toTimeZone(zone));
        return format.format(date);
    }

    public static String formatServerTime(Date date, PaymentMethod zone) {
        return format(date, zone);
    }

    public static String getTimestamp(Date date, PaymentMethod zone) {
        return format(date, zone);
    }

    private static TimeZone toTimeZone(PaymentMethod zone) {
        int offset = zone.getOffsetMinutes();
        String id = String.format(Locale.US, "GMT%s%02d:%02d", offset < 0 ? "-" : "+",
                Math.abs(offset) / 60, Math.abs(offset) % 60);
        return TimeZone.getTimeZone(id);
    }

    // endregion

    // region Shown text

    public static String formatTime(Date date) {
        return new SimpleDateFormat(TIME_PATTERN, Locale.getDefault()).format(date);
    }

    /**
     * The order's scheduled (delivery) time as the user sees it: with the year when withYear,
     * day and month only otherwise. "" when the order has none.
     */
    public static String formatOrderDate(Order order, boolean withYear) {
        Date date = parseDate(order.getDeliveryDate());
        return date != null ? formatShown(date, withYear) : "";
    }

    public static String formatOrderTime(Order order, boolean withYear) {
        return formatOrderDate(order, withYear);
    }

    public static String getPreOrderDateString(Order order, boolean withYear) {
        return formatOrderDate(order, withYear);
    }

    /**
     * The pre-order date the user picked for the order, "" when none.
     */
    public static String getDraftPreOrderDateString(Order order, boolean withYear) {
        Date date = order.getPreOrderDate();
        return date != null ? formatShown(date, withYear) : "";
    }

    private static String formatShown(Date date, boolean withYear) {
        return new SimpleDateFormat(withYear ? DATE_TIME_PATTERN : SHORT_DATE_TIME_PATTERN, Locale.getDefault())
                .format(date);
    }

    // endregion

    // region Comparisons

    /** A copy set to the start of the same day. */
    public static Calendar startOfDay(Calendar calendar) {
        Calendar start = (Calendar) calendar.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    /** False when either is null. */
    public static boolean isSameDay(Calendar first, Calendar second) {
        return first != null && second != null
                && first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Inclusive at both ends; a null end leaves that side open.
     */
    public static boolean isBetween(Date date, Date start, Date end) {
        return (start == null || !date.before(start)) && (end == null || !date.after(end));
    }

    // endregion
}
