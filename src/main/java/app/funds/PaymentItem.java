package app.funds;

/**
 * The way of paying picked on the funds screen: a card id, or "google_pay", "add_card", "update";
 * "" while nothing is picked.
 */
public class PaymentItem {
    private final String id;

    public PaymentItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
