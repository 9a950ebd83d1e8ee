package family.model;

/**
 * A way of paying selected for a family member: a card id, or "cash_less", "bonus", "add_card".
 * Selections with the same id are the same.
 */
public class PaymentSelection {
    private final String id;

    public PaymentSelection(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PaymentSelection && ((PaymentSelection) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
