package orderrequirements;

/**
 * A requirement as a past order had it: the requirement's id and its value, which is a number,
 * a flag or a text depending on the requirement; the other two are null.
 */
public class HistoryRequirement {
    private int requirementId;
    private Double numValue;
    private Boolean boolValue;
    private String stringValue;

    public int getRequirementId() {
        return requirementId;
    }

    public Double getNumValue() {
        return numValue;
    }

    public Boolean getBoolValue() {
        return boolValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
