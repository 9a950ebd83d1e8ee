package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

/**
 * The wide action button at the bottom of a screen. Besides a plain caption it shows a price
 * label with the caption ({@link LineMode}), an old price struck through, a progress spinner in
 * place of the text, and an error look in which the button is greyed.
 */
public class FooterButtonView extends FrameLayout {

    public enum LineMode {
        /** The caption with the price beside it on one line. */
        DOUBLE_WORD,
        /** The price over a second, smaller line with the caption or a hint. */
        DOUBLE_LINE
    }

    private LinearLayout background;
    private LinearLayout labels;
    private TextView textView;
    private TextView costView;
    private TextView oldPriceView;
    private ProgressBar progressBar;

    private boolean inProgress;
    private boolean errorState;

    public FooterButtonView(Context context) {
        super(context);
        initViews();
    }

    public FooterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_footer_button_view, this, true);
        background = findViewById(R.id.footer_button_background);
        labels = findViewById(R.id.footer_button_labels);
        textView = findViewById(R.id.footer_button_text);
        costView = findViewById(R.id.footer_button_cost);
        oldPriceView = findViewById(R.id.footer_button_old_price);
        progressBar = findViewById(R.id.footer_button_progress);
        oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    public void setText(@StringRes int textRes) {
        textView.setText(textRes);
        showSingleLine();
    }

    /**
     * The caption goes with the price; a null price shows the caption alone.
     */
    public void setCostLabel(String cost, @StringRes int textRes, LineMode mode) {
        setCostLabel(cost, getResources().getString(textRes), mode);
    }

    public void setCostLabel(String cost, String text, LineMode mode) {
        textView.setText(text);
        costView.setText(cost);
        costView.setVisibility(cost == null ? GONE : VISIBLE);
        if (mode == LineMode.DOUBLE_LINE) {
            labels.setOrientation(LinearLayout.VERTICAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(cost == null ? R.dimen.secondary_text_size : R.dimen.small_text_size));
            labels.removeView(costView);
            labels.addView(costView, 0);
        } else {
            labels.setOrientation(LinearLayout.HORIZONTAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.primary_text_size));
            labels.removeView(costView);
            labels.addView(costView, 1);
        }
    }

    /**
     * The price before the discount, struck through; null hides it.
     */
    public void setWithoutDiscountPrice(String price) {
        oldPriceView.setText(price);
        oldPriceView.setVisibility(price == null ? GONE : VISIBLE);
    }

    public void setClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    /**
     * While in progress the spinner replaces the text and clicks are ignored.
     */
    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
        labels.setVisibility(inProgress ? INVISIBLE : VISIBLE);
        progressBar.setVisibility(inProgress ? VISIBLE : GONE);
        updateBackground();
    }

    /**
     * An error keeps the text readable on a grey button, e.g. a hint why no order can be made.
     */
    public void setErrorState(boolean errorState) {
        this.errorState = errorState;
        updateBackground();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        background.setEnabled(enabled);
        updateBackground();
    }

    @Override
    public boolean performClick() {
        return !inProgress && super.performClick();
    }

    private void updateBackground() {
        int colorRes = errorState || !isEnabled() ? R.color.footer_button_view_disabled_color : R.color.accent;
        background.getBackground().mutate().setTint(ContextCompat.getColor(getContext(), colorRes));
    }

    private void showSingleLine() {
        costView.setVisibility(GONE);
        labels.setOrientation(LinearLayout.HORIZONTAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.primary_text_size));
    }
}
