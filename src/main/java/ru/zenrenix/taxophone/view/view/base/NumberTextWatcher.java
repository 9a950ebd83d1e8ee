package ru.zenrenix.taxophone.view.view.base;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import helpers.NumberUtils;

/**
 * Keeps a number field in shape while it is typed in: any accepted separator becomes the
 * locale's one, the fraction is cut to the allowed length (with 0 the separator and what follows are dropped), and a value above the
 * maximum is replaced by the maximum. A value below the minimum is left for the caller to judge,
 * since it may be part of a number still being typed.
 */
public class NumberTextWatcher implements TextWatcher {

    private final EditText editText;
    private final String separators;
    private final String separator;
    private final int fractionLength;
    private final double maxValue;
    private final double minValue;
    private boolean editing;

    public NumberTextWatcher(EditText editText, String separators, String separator, int fractionLength,
                             double maxValue, double minValue) {
        this.editText = editText;
        this.separators = separators;
        this.separator = separator;
        this.fractionLength = fractionLength;
        this.maxValue = maxValue;
        this.minValue = minValue;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (editing) {
            return;
        }
        String text = editable.toString();
        String normalized = normalize(text);
        if (!normalized.isEmpty() && !normalized.equals("-") && maxValue > minValue
                && NumberUtils.parseDouble(normalized) > maxValue) {
            normalized = format(maxValue);
        }
        if (!normalized.equals(text)) {
            editing = true;
            editable.replace(0, editable.length(), normalized);
            editText.setSelection(editable.length());
            editing = false;
        }
    }

    private String normalize(String text) {
        StringBuilder result = new StringBuilder(text.length());
        int separatorAt = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (separators.indexOf(c) >= 0) {
                if (fractionLength == 0) {
                    break;
                }
                if (separatorAt < 0) {
                    separatorAt = result.length();
                    result.append(separator);
                }
            } else if (separatorAt < 0 || result.length() - separatorAt <= fractionLength) {
                result.append(c);
            }
        }
        return result.toString();
    }

    private String format(double value) {
        String text = fractionLength > 0
                ? String.valueOf(NumberUtils.round(value, fractionLength))
                : String.valueOf((long) value);
        return text.replace(".", separator);
    }
}
