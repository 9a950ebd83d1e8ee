package ru.zenrenix.taxophone.provider.requirements_provider.models;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;

/**
 * An order requirement (option) of a crew group, with its typed value. Requirements are the same
 * when their ids match. Positive ids come from the server; the adapters add items with negative
 * ids of their own.
 */
@Keep
public class Requirement {

    /** The kind of value; the list adapter relies on this declaration order. */
    public enum ValueType {
        BOOL,
        NUM,
        NUM_LIST,
        STR,
        ENUM,
        DATE,
        DATE_TIME
    }

    /** The rating bands of a trip feedback: 0-2, 3 and 4-5 stars. */
    public enum Rating {
        BAD,
        NORMAL,
        GOOD;

        public static Rating fromInteger(int rating) {
            if (rating <= 2) {
                return BAD;
            }
            return rating == 3 ? NORMAL : GOOD;
        }
    }

    private int requirementId;
    private String name;
    private Value value;
    private List<Integer> crewGroups;
    private boolean acceleration;
    private boolean canUseForFeedback;
    /** The rating bands whose feedback offers this requirement. */
    private List<Rating> useAttrForRating;
    private boolean selectedFeedback;

    public Requirement() {
    }

    /**
     * A copy whose value can change without touching the original.
     */
    public Requirement(Requirement other) {
        this.requirementId = other.requirementId;
        this.name = other.name;
        this.value = other.value != null ? new Value(other.value) : null;
        this.crewGroups = other.crewGroups;
        this.acceleration = other.acceleration;
        this.canUseForFeedback = other.canUseForFeedback;
        this.useAttrForRating = other.useAttrForRating;
        this.selectedFeedback = other.selectedFeedback;
    }

    public static int getImageForFeedback(Requirement requirement) {
        return R.drawable.ic_requirements;
    }

    public int getRequirementId() {
        return requirementId;
    }

    public void setRequirementId(int requirementId) {
        this.requirementId = requirementId;
    }

    /** False for the adapters' own items, which carry negative ids. */
    public boolean isRequirement() {
        return requirementId > 0;
    }

    public String getName() {
        return name;
    }

    public Value getValue() {
        return value;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    /** Drops the client's choice, so the server's default applies again. */
    public void restoreDefault() {
        if (value != null) {
            value.currentValue = null;
        }
    }

    /** Ids of the crew groups the requirement applies to; empty or null means all. */
    public List<Integer> getCrewGroups() {
        return crewGroups;
    }

    public boolean isAcceleration() {
        return acceleration;
    }

    public boolean isCanUseForFeedback() {
        return canUseForFeedback;
    }

    public boolean isUseAttrForRating(Rating rating) {
        return canUseForFeedback && useAttrForRating != null && useAttrForRating.contains(rating);
    }

    public boolean isSelectedFeedback() {
        return selectedFeedback;
    }

    public void setSelectedFeedback(boolean selectedFeedback) {
        this.selectedFeedback = selectedFeedback;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Requirement && ((Requirement) o).requirementId == requirementId;
    }

    @Override
    public int hashCode() {
        return requirementId;
    }

    /**
     * A typed value with its limits. defaultValue comes from the server; the client's choice is
     * kept in currentValue. Numbers are held as Double, an ENUM value as its label.
     */
    @Keep
    public static class Value {
        private ValueType valueType;
        private Object defaultValue;
        private transient Object currentValue;
        private double typeNumMinValue;
        private double typeNumMaxValue;
        private double typeNumIncrement;
        private int typeNumFracLen;
        private boolean negativeValuesAllowed;
        private List<Double> typeNumListValues;
        private List<String> typeStrListValues;
        private int typeStrMaxLen;
        private boolean useSecondsForDateTime;

        Value(Value other) {
            this.valueType = other.valueType;
            this.defaultValue = other.defaultValue;
            this.currentValue = other.currentValue;
            this.typeNumMinValue = other.typeNumMinValue;
            this.typeNumMaxValue = other.typeNumMaxValue;
            this.typeNumIncrement = other.typeNumIncrement;
            this.typeNumFracLen = other.typeNumFracLen;
            this.negativeValuesAllowed = other.negativeValuesAllowed;
            this.typeNumListValues = other.typeNumListValues != null ? new ArrayList<>(other.typeNumListValues) : null;
            this.typeStrListValues = other.typeStrListValues != null ? new ArrayList<>(other.typeStrListValues) : null;
            this.typeStrMaxLen = other.typeStrMaxLen;
            this.useSecondsForDateTime = other.useSecondsForDateTime;
        }

        public ValueType getValueType() {
            return valueType;
        }

        public boolean isLogicalValue() {
            return valueType == ValueType.BOOL;
        }

        /** A number with a fraction part. */
        public boolean isDecimalValue() {
            return typeNumFracLen > 0;
        }

        /** The chosen value, or the default while nothing is chosen; null when there is none. */
        public Object getCurrentValue() {
            return currentValue != null ? currentValue : defaultValue;
        }

        public boolean isValueChanged() {
            return currentValue != null && !currentValue.equals(defaultValue);
        }

        public boolean getBooleanValue() {
            return Boolean.TRUE.equals(getCurrentValue());
        }

        public double getDecimalValue() {
            Object current = getCurrentValue();
            return current instanceof Number ? ((Number) current).doubleValue() : 0;
        }

        public long getNumberValue() {
            Object current = getCurrentValue();
            return current instanceof Number ? ((Number) current).longValue() : 0;
        }

        public String getStringValue() {
            Object current = getCurrentValue();
            return current instanceof String ? (String) current : null;
        }

        public void setCurrentValue(boolean value) {
            currentValue = value;
        }

        public void setCurrentValue(double value) {
            currentValue = value;
        }

        public void setCurrentValue(long value) {
            currentValue = (double) value;
        }

        public void setCurrentValue(String value) {
            currentValue = value;
        }

        public double getTypeNumMinValue() {
            return typeNumMinValue;
        }

        public double getTypeNumMaxValue() {
            return typeNumMaxValue;
        }

        public double getTypeNumIncrement() {
            return typeNumIncrement;
        }

        public int getTypeNumFracLen() {
            return typeNumFracLen;
        }

        public boolean negativeValuesAllowed() {
            return negativeValuesAllowed;
        }

        public List<Double> getTypeNumListValues() {
            return typeNumListValues;
        }

        public List<String> getTypeStrListValues() {
            return typeStrListValues;
        }

        public int getTypeStrMaxLen() {
            return typeStrMaxLen;
        }

        public boolean isUseSecondsForDateTime() {
            return useSecondsForDateTime;
        }
    }
}
