package tips;

/**
 * Tips left on an order: the amount under the tips requirement it was given for. The amount is
 * null when none was set.
 */
public class TipItem {
    private int requirementId;
    private Double amount;

    public int getRequirementId() {
        return requirementId;
    }

    public Double getAmount() {
        return amount;
    }
}
