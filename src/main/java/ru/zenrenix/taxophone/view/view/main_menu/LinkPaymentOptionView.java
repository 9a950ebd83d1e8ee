/*
 * A row view with a title, a subtitle, an optional value text, a progress bar and two icons, all
 * inflated from one layout into this view when it is constructed. The setters push text, drawables
 * and styles into the child views that initViews looks up once. Clicks on the clickable area are
 * passed to a ClickListener that takes no arguments. The onContentUpdate hook does nothing here.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class LinkPaymentOptionView extends BaseView {

    private TextView titleView;
    private TextView subtitleView;
    private TextView valueView;
    private ProgressBar valueProgress;
    private View clickableArea;
    private ImageView iconView;
    private ImageView linkIconView;

    public LinkPaymentOptionView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // attachToRoot is true, so the layout's views become children of this view and the
        // findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_payment_option_view, this, true);

        titleView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
        valueView = findViewById(R.id.link_value);
        valueProgress = findViewById(R.id.link_value_load_progress);
        clickableArea = findViewById(R.id.clickable);
        iconView = findViewById(R.id.link_view_icon);
        linkIconView = findViewById(R.id.link_icon);
    }

    /**
     * The clicked view is ignored, and a null listener makes the click a no-op instead of failing.
     */
    private static void dispatchClick(ClickListener listener, View v) {
        if (listener != null) {
            listener.onClick();
        }
    }

    public void setValueLoading(boolean value) {
        valueProgress.setVisibility(value ? VISIBLE : GONE);
    }

    public void setClickListener(ClickListener listener) {
        // Each call replaces the previous handler. Passing null still installs a handler, and that
        // handler does nothing.
        clickableArea.setOnClickListener(v -> dispatchClick(listener, v));
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    public void setIconPadding(int dimensionId) {
        // getDimension returns the resource in pixels as a float, and the cast truncates it, so
        // 12.75 becomes 12. The same value is used for all four sides.
        int padding = (int) getResources().getDimension(dimensionId);

        iconView.setPadding(padding, padding, padding, padding);
    }

    public void setLinkIcon(Drawable icon) {
        linkIconView.setImageDrawable(icon);
    }

    public void setSubtitle(int resId) {
        subtitleView.setText(resId);
    }

    public void setSubtitle(String text) {
        subtitleView.setText(text);
    }

    /**
     * The typeface and the text colour change together. Calling with false restores both the light
     * typeface and the other colour.
     */
    public void setSubtitleTypeFaceBold(boolean isBold) {
        if (isBold) {
            subtitleView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
        } else {
            subtitleView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
        }
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitle(String value) {
        titleView.setText(value);
    }

    /**
     * Unlike setValue(String), this overload leaves visibility alone, so a value hidden by an
     * empty string stays hidden.
     */
    public void setValue(int resId) {
        valueView.setText(resId);
    }

    public void setValue(String value) {
        // Null or empty text hides the value with GONE, so it takes no space, and its old text is
        // kept. Non-empty text sets the value and shows it again.
        if (!TextUtils.isEmpty(value)) {
            valueView.setText(value);
            valueView.setVisibility(VISIBLE);
        } else {
            valueView.setVisibility(GONE);
        }
    }

    @Override
    protected void onContentUpdate() {

    }

    public interface ClickListener {
        void onClick();
    }
}
