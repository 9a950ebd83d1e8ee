package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * A caption for a narrow button: at most two lines, and the text shrinks (down to 8sp) rather
 * than breaking a word or running out of the button.
 */
public class ConstrainedTextView extends AppCompatTextView {

    private static final int MIN_TEXT_SIZE_SP = 8;

    private float baseTextSizePx = -1f;

    public ConstrainedTextView(Context context) {
        super(context);
    }

    public ConstrainedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLimitedText(CharSequence text) {
        setMaxLines(2);
        setEllipsize(TextUtils.TruncateAt.END);
        if (baseTextSizePx < 0f) {
            baseTextSizePx = getTextSize();
        }
        int maxSize = Math.max(MIN_TEXT_SIZE_SP + 1, Math.round(baseTextSizePx / getResources().getDisplayMetrics().scaledDensity));
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, MIN_TEXT_SIZE_SP, maxSize, 1,
                TypedValue.COMPLEX_UNIT_SP);
        setText(text);
    }
}
