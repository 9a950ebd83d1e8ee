package app.models;

import androidx.annotation.Keep;

import java.io.Serializable;

/**
 * A requirement applied to an order with its value: a number (such as the tip amount), a flag
 * or a text.
 */
@Keep
public class OrderRequirement implements Serializable {

    private int requirementId;
    /** The numeric value; a flag or a text requirement carries boolValue or stringValue instead. */
    private Double value;
    private Boolean boolValue;
    private String stringValue;

    public int getRequirementId() {
        return requirementId;
    }

    public Double getValue() {
        return value;
    }

    public Boolean getBoolValue() {
        return boolValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
