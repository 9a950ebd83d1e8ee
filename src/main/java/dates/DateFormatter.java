package dates;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import address.Address;
import address.Address2;

import api.OrderApi;

import app.order.OrderManager;
import app.trip.TripDetails;

import io.reactivex.Single;

import paymentmethods.PaymentMethod;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.tmgeoservice.GeoserviceClient;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRa;

import utils.DateUtils;

/**
 * Converts between the device's clock and server time. Server time is the wall-clock time of
 * the zone the order is in (a PaymentMethod holds that zone's UTC offset); as a Date it is the
 * moment whose device-local fields show that wall-clock time. The current zone is the current
 * order's, else the draft's, else the device's own. Zones of places are looked up by
 * coordinates on the TM geoservice.
 */
public class DateFormatter {

    /**
     * The server sent a time that does not parse.
     */
    public static class FormatException extends Exception {
        public FormatException(String message) {
            super(message);
        }
    }

    private static final String DATE_TIME_PATTERN = "dd.MM.yyyy HH:mm";
    private static final String SHORT_DATE_TIME_PATTERN = "dd.MM HH:mm";

    private static DateFormatter instance;

    public static DateFormatter getInstance() {
        if (instance == null) {
            instance = new DateFormatter();
        }
        return instance;
    }

    // region Zones

    /**
     * The zone of the current order or draft; the device's own when neither has one.
     */
    public PaymentMethod getCurrentPaymentMethod() {
        PaymentMethod zone = OrderManager.getInstance().getCurrentPaymentMethod();
        return zone != null ? zone : PaymentMethod.DEFAULT;
    }

    /**
     * The current zone: the device's own zone when the offsets match now, so that it equals an
     * order zone taken from the device; otherwise a fixed "GMT+03:00" style zone.
     */
    public TimeZone getTimezone() {
        PaymentMethod zone = getCurrentPaymentMethod();
        return shiftMinutes(zone, new Date()) == 0 ? TimeZone.getDefault() : toTimeZone(zone);
    }

    /**
     * The zone's UTC offset in minutes at the calendar's moment.
     */
    public int getOffsetMinutes(Calendar calendar) {
        return calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / 60000;
    }

    /**
     * How far server time runs ahead of the device clock, in seconds.
     */
    public long getTimeOffset() {
        return shiftMinutes(getCurrentPaymentMethod(), new Date()) * 60L;
    }

    private static int shiftMinutes(PaymentMethod zone, Date date) {
        return zone.getOffsetMinutes() - TimeZone.getDefault().getOffset(date.getTime()) / 60000;
    }

    private static TimeZone toTimeZone(PaymentMethod zone) {
        int offset = zone.getOffsetMinutes();
        return TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d", offset < 0 ? "-" : "+",
                Math.abs(offset) / 60, Math.abs(offset) % 60));
    }

    // endregion

    // region Conversions

    public Date toServerTime(Date date) {
        return new Date(date.getTime() + shiftMinutes(getCurrentPaymentMethod(), date) * 60000L);
    }

    public Date getServerDate(Date date) {
        return toServerTime(date);
    }

    public Date toLocalTime(Date serverTime) {
        return new Date(serverTime.getTime() - shiftMinutes(getCurrentPaymentMethod(), serverTime) * 60000L);
    }

    /**
     * A parsed server time as a moment on the device clock.
     */
    public Date normalize(Date serverTime) {
        return toLocalTime(serverTime);
    }

    /**
     * A server time of the given zone as a device-clock calendar.
     */
    public Calendar convertServerTimeToLocalTime(Date serverTime, TimeZone zone) {
        int shift = (zone.getOffset(serverTime.getTime()) - TimeZone.getDefault().getOffset(serverTime.getTime())) / 60000;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(serverTime.getTime() - shift * 60000L);
        return calendar;
    }

    public Calendar toCalendar(Date serverTime, TimeZone zone) {
        return convertServerTimeToLocalTime(serverTime, zone);
    }

    public Calendar applyOffset(Date date, int offsetMinutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, offsetMinutes);
        return calendar;
    }

    /**
     * Now in server time; in created-order mode in the zone of the order being edited.
     */
    public Calendar getCurrentCalendar(boolean createdOrderMode) {
        PaymentMethod zone = getCurrentPaymentMethod();
        CreatedOrder createdOrder = OrderManager.getInstance().getCreatedOrder();
        if (createdOrderMode && createdOrder != null && createdOrder.getPaymentMethod() != null) {
            zone = createdOrder.getPaymentMethod();
        }
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now.getTime() + shiftMinutes(zone, now) * 60000L);
        return calendar;
    }

    /**
     * A copy cut to whole minutes, the precision of order times.
     */
    public Calendar convertCalendar(Calendar calendar) {
        Calendar result = (Calendar) calendar.clone();
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    /**
     * True when the draft is scheduled for a time already past in server time.
     */
    public boolean isOrderTimeInPast() {
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        return draft != null && !draft.isImmediate() && draft.getDate() != null
                && draft.getDate().before(toServerTime(new Date()));
    }

    /**
     * The crew's arrival in server form: now plus the response's waiting time in minutes.
     */
    public String calculateArrivalTime(OrderForStateResponse response) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(toServerTime(new Date()));
        calendar.add(Calendar.MINUTE, response.getWaitingTime());
        return DateUtils.format(calendar.getTime());
    }

    // endregion

    // region Formatting

    public String format(Date date) {
        return format(date, SHORT_DATE_TIME_PATTERN);
    }

    public String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public String formatDate(Date date, String pattern) {
        return format(date, pattern);
    }

    public String formatDateTime(Date date) {
        return format(date, DATE_TIME_PATTERN);
    }

    // endregion

    // region Server requests

    /**
     * The server's clock. Fails with IOException when the server does not answer with code 0,
     * and with FormatException when its time does not parse.
     */
    public Single<Date> fetchServerDate() {
        return Single.fromCallable(() -> {
            Response<JsonObject> response = OrderApi.getService().getServerTime();
            JsonObject body = response != null ? response.body() : null;
            if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0) {
                throw new IOException("server time request failed");
            }
            String time = body.getAsJsonObject("data").get("time").getAsString();
            Date date = DateUtils.parseDate(time);
            if (date == null) {
                throw new FormatException("unparsable server time " + time);
            }
            return date;
        });
    }

    /**
     * Looks up the zone at the draft's departure and gives it to the draft.
     */
    public Single<PaymentMethod> loadDraftPaymentMethod() {
        return Single.fromCallable(() -> {
            OrderDraft draft = OrderManager.getInstance().getOrderDraft();
            Address2 departure = draft.getDepartureAddress();
            PaymentMethod zone = fetchZone(departure.getLatitude(), departure.getLongitude());
            draft.setPaymentMethod(zone);
            return zone;
        });
    }

    /**
     * Looks up the zone at the departure of the order being edited and gives it to the order.
     */
    public Single<PaymentMethod> loadUpdatedOrderPaymentMethod() {
        return Single.fromCallable(() -> {
            CreatedOrder order = OrderManager.getInstance().getCreatedOrder();
            Address2 departure = order.getDepartureAddress();
            PaymentMethod zone = fetchZone(departure.getLatitude(), departure.getLongitude());
            order.setPaymentMethod(zone);
            return zone;
        });
    }

    /**
     * The trip's zone; looked up at its first stop and kept on the trip when it has none yet.
     */
    public Single<PaymentMethod> loadPaymentMethod(TripDetails trip) {
        return Single.fromCallable(() -> {
            if (trip.getPayment() != null) {
                return trip.getPayment();
            }
            Address stop = trip.firstStop();
            PaymentMethod zone = fetchZone(stop.getLatitude(), stop.getLongitude());
            trip.setPayment(zone);
            return zone;
        });
    }

    /**
     * The details line of an order in the list: its scheduled time, or its creation time for an
     * immediate order, as "dd.MM.yyyy HH:mm"; "" when it has neither.
     */
    public String getOrderDetails(Order order) {
        String time = order.getDeliveryDate() != null ? order.getDeliveryDate() : order.getCreationDate();
        Date date = DateUtils.parseDate(time);
        return date != null ? formatDateTime(date) : "";
    }

    /**
     * The details line of a bundle in the list: its start time moved by the bundle's offset, as
     * "dd.MM.yyyy HH:mm"; "" when it has none.
     */
    public String loadBundleDetails(SybeRa bundle) {
        Date start = DateUtils.parseDate(bundle.getStartTime());
        return start != null ? formatDateTime(applyOffset(start, bundle.getTimeOffset()).getTime()) : "";
    }

    /**
     * The geoservice answers {"offset": minutes east of UTC}.
     */
    private static PaymentMethod fetchZone(double latitude, double longitude) throws IOException {
        Response<JsonObject> response = GeoserviceClient.getInstance().getTimezoneByCoords(latitude, longitude);
        JsonObject body = response != null && response.isSuccessful() ? response.body() : null;
        if (body == null || body.get("offset") == null) {
            throw new IOException("time zone request failed");
        }
        return new PaymentMethod(body.get("offset").getAsInt());
    }

    // endregion
}
