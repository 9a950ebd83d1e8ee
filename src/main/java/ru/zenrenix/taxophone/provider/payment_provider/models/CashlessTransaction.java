/*
 * Converts a Refill reply into a transaction object. It copies the payment id and type, then reads
 * the attributes: amount and commission are parsed from strings, the status is mapped to a Status,
 * and the creation time is parsed to a Calendar. It also reads the meta confirmation data. A null
 * refill, attributes or meta leaves the matching fields at their defaults: null for references and
 * 0.0 for the numbers.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import java.util.Calendar;

import utils.DateUtils;

@Keep
public class CashlessTransaction extends BaseTransaction {
    private  String paymentId;
    private  String type;
    private  String cardId;
    private  double amount;
    private  double fee;
    private  String currency;
    private  String description;
    private  Status status;
    private  String failedReason;
    private  Calendar created;
    private  String finished;
    private String paymentAggregator;
    private  String confirmation;
    private  String confirmationPath;

    public CashlessTransaction(Refill refill) {
        if (refill != null) {
            this.paymentId = refill.getPaymentId();
            this.type = refill.getType();

            Attributes attrs = refill.getAttributes();
            if (attrs != null) {
                this.cardId = attrs.getCardId();
                // getDoubleFromString and getFromString are inherited from BaseTransaction; the
                // commission is stored in fee.
                this.amount = getDoubleFromString(attrs.getAmount());
                this.fee = getDoubleFromString(attrs.getCommission());
                this.currency = attrs.getCurrency();
                this.description= attrs.getDescription();
                this.status  = getFromString(attrs.getStatus());
                this.failedReason = attrs.getFailedReason();
                // Only the creation time is parsed, through DateUtils. finished is kept as the raw
                // string.
                this.created = DateUtils.parseCalendar(attrs.getCreated());
                this.finished = attrs.getFinished();
                this.paymentAggregator = attrs.getPaymentAggregator();
            }

            Meta meta = refill.getMeta();
            if (meta != null) {
                this.confirmation = meta.getConfirmation();
                this.confirmationPath = meta.getConfirmationPath();
            }
        }
    }

    public String getCardId() {
        return cardId;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }

    public String getPaymentId() {
        return paymentId;
    }

    /**
     * This overrides BaseTransaction and returns the status mapped in the constructor, which is
     * null when there were no attributes.
     */
    @Override
    public Status getStatus() {
        return status;
    }
}
