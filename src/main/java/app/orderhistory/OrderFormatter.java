/*
 * Formats and parses the dates and order numbers shown in order history. Server timestamps use the
 * compact yyyyMMddHHmmss pattern with Locale.US, which both parseDate and the finish-time
 * comparator read. formatDate renders with the system locale, and formatDateTime uses a fixed
 * hour-first pattern. Each method builds its own SimpleDateFormat, except the comparator, which
 * shares one instance across all of its comparisons.
 */
package app.orderhistory;

import app.language.LanguageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import logging.ErrorLogger;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

public class OrderFormatter {
    private SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }

    /**
     * Sorts newest first because the second item's date is compared to the first's: if the first
     * finished earlier, the result is positive and the second item comes first. A null item or an
     * unparseable time yields 0, so that pair is treated as equal instead of failing the sort.
     */
    private static int compareByFinishTime(SimpleDateFormat format, OrdersHistoryItem first, OrdersHistoryItem second) {
        if (first == null || second == null) {
            return 0;
        }

        try {
            Date firstDate = format.parse(first.getFinishTime());
            Date secondDate = format.parse(second.getFinishTime());

            if (firstDate == null || secondDate == null) {
                return 0;
            }

            return secondDate.compareTo(firstDate);
        } catch (ParseException e) {
            return 0;
        }
    }

    public String formatDate(Date date, String pattern) {
        Locale locale = LanguageManager.getInstance().getSystemLocale();

        // A missing system locale or date gives an empty string before any formatter is built.
        if (locale == null || date == null) {
            return "";
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, locale);

        try {
            return dateFormat.format(date);
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        }

        return "";
    }

    public Comparator<OrdersHistoryItem> finishTimeComparator() {
        // The format is created once per comparator and captured by the lambda. SimpleDateFormat
        // keeps mutable state, so one comparator should not be used by several threads at once.
        SimpleDateFormat format = createDateFormat();
        return (lhs, rhs) -> compareByFinishTime(format, lhs, rhs);
    }

    public String formatOrderNumber(Order active) {
        String result = "";
        if (active != null) {
            // Produces text such as "№ 42" for order id 42, or an empty string for a null order.
            result = String.format("№ %d", active.getOrderId());
        }
        return result;
    }

    public String formatOrderNumber(OrdersHistoryItem order) {
        String orderNumStr = "";
        if (order != null) {
            orderNumStr = String.format("№ %d", order.getOrderId());
        }
        return orderNumStr;
    }

    public Date parseDate(String value) {
        SimpleDateFormat dateCreateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            // On a parse failure the error is logged and the current time is returned instead of
            // null.
            return dateCreateFormat.parse(value);
        } catch (ParseException e) {
            ErrorLogger.getInstance().logError(e);
        }
        return new Date();
    }

    public String formatDateTime(Date date) {
        String formattedTime = "";
        if (date != null) {
            SimpleDateFormat prevReturnTimeFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.US);
            // Renders the time before the date, for example "09:05 31.12.2023"-style output as
            // HH:mm dd.MM.yyyy, or an empty string for a null date.
            formattedTime = prevReturnTimeFormat.format(date);
        }
        return formattedTime;
    }
}
