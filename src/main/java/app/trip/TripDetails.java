/*
 * Mutable holder for a trip's payment method, date range, passenger count, stops, requirements,
 * special transport and a millisecond time. Dates are kept as the text given to the setters and
 * parsed into a Calendar by DateUtils on every getter call, so each call parses the stored string
 * again.
 */
package app.trip;

import java.util.Calendar;
import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;

import utils.DateUtils;

import address.Address;

import paymentmethods.PaymentMethod;

public class TripDetails {

    private PaymentMethod payment;
    /**
     * Raw date text as passed to setStartDate; getStartDateText returns it unparsed.
     */
    private String startDate;
    private String endDate;
    private int passengerCount;
    private List<Address> stops;
    private List<Requirement> requirements;
    private SpecialTransport specialTransport;
    private long timeMillis;

    /**
     * Stops can be read only through this method: it returns null when the list is null or empty,
     * and otherwise the first entry.
     */
    public Address firstStop() {
        if (stops == null || stops.isEmpty()) return null;
        return stops.get(0);
    }

    public void setComment(String comment) {
    }

    public void setPayment(PaymentMethod payment) {
        this.payment = payment;
    }

    public PaymentMethod getPayment() {
        return payment;
    }

    public int getPassengerCount() {
        return passengerCount;
    }

    /**
     * Parsing happens here rather than in the setter, so an unparseable or null endDate only
     * matters when it is read, and DateUtils decides the outcome.
     */
    public Calendar getEndDate() {
        return DateUtils.parseCalendar(endDate);
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public SpecialTransport getSpecialTransport() {
        return specialTransport;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public Calendar getStartDate() {
        return DateUtils.parseCalendar(startDate);
    }

    public String getStartDateText() {
        return startDate;
    }

    public void setStops(List<Address> stops) {
        this.stops = stops;
    }

    public void setStartDate(String datetime) {
        startDate = datetime;
    }

    public void setPassengerCount(int passengerCount) {
        this.passengerCount = passengerCount;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public void setSpecialTransport(SpecialTransport specialTransport) {
        this.specialTransport = specialTransport;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }
}
