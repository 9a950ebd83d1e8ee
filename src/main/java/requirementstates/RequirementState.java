package requirementstates;

import androidx.annotation.Keep;

import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * The value a requirement has in an order. Only the field matching the requirement's value type
 * is set.
 */
@Keep
public class RequirementState {

    private int requirementId;
    private Double numberValue;
    private Boolean booleanValue;
    private String stringValue;

    /** The state of a requirement as the client set it: its current value, by the value's type. */
    public RequirementState(Requirement requirement) {
        this.requirementId = requirement.getRequirementId();
        Requirement.Value value = requirement.getValue();
        Object current = value != null ? value.getCurrentValue() : null;
        if (current instanceof Boolean) {
            booleanValue = (Boolean) current;
        } else if (current instanceof Number) {
            numberValue = ((Number) current).doubleValue();
        } else if (current instanceof String) {
            // An ENUM value is kept as its label, while a state carries its index.
            List<String> labels = value.getValueType() == Requirement.ValueType.ENUM ? value.getTypeStrListValues() : null;
            if (labels != null && labels.contains(current)) {
                numberValue = (double) labels.indexOf(current);
            } else {
                stringValue = (String) current;
            }
        }
    }

    public int getRequirementId() {
        return requirementId;
    }

    public Double getNumberValue() {
        return numberValue;
    }

    public Boolean getBooleanValue() {
        return booleanValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    /** The requirement of this state among the given ones, or null. */
    public Requirement getRequirement(List<Requirement> requirements) {
        if (requirements != null) {
            for (Requirement requirement : requirements) {
                if (requirement != null && requirement.getRequirementId() == requirementId) {
                    return requirement;
                }
            }
        }
        return null;
    }
}
