package app.models;

import androidx.annotation.Keep;

import java.io.Serializable;

/**
 * A requirement applied to an order with its numeric value, such as the tip amount.
 */
@Keep
public class OrderRequirement implements Serializable {

    private int requirementId;
    private Double value;

    public int getRequirementId() {
        return requirementId;
    }

    public int getId() {
        return requirementId;
    }

    public Double getValue() {
        return value;
    }
}
