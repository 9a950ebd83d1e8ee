/*
 * A row whose title, subtitle, colours and arrow tint are kept in fields so that updateView can
 * apply them all again. setTextResource and setSubtitle show their values at once and setTextColor
 * only stores, while setArrowColor and setDisplayMode store and then reapply the whole row through
 * updateView.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * A row that leads to another screen: a title, an optional subtitle and an arrow. Taps go to the
 * view returned by {@link #getClickable()}. The setters store; {@link #refreshView()} applies.
 */
public class LinkToOtherViewView extends BaseView {

    public enum LinkType {
        /** A row of the order options list: smaller, in the options' colour. */
        REQUIREMENT
    }

    private final TextView titleView;
    private final TextView subtitleView;
    private final ImageView arrowView;
    private final View clickableView;

    /**
     * Zero means no title was set, and updateView then leaves the title text alone.
     */
    @StringRes
    private int textRes;
    private String subtitle;
    @ColorRes
    private int textColorRes = R.color.primary_text_color;
    @ColorRes
    private int arrowColorRes = R.color.accent;

    public LinkToOtherViewView(Context context) {
        this(context, null);
    }

    public LinkToOtherViewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_link_to_other_view_view, this, true);
        titleView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
        arrowView = findViewById(R.id.link_arrow);
        clickableView = findViewById(R.id.clickable);
    }

    public View getClickable() {
        return clickableView;
    }

    public void setTextResource(@StringRes int textRes) {
        this.textRes = textRes;
        titleView.setText(textRes);
    }

    /**
     * A null or empty subtitle hides the line.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
    }

    /**
     * Stored only: the title takes this colour the next time updateView runs, for example from
     * setArrowColor or setDisplayMode.
     */
    public void setTextColor(@ColorRes int colorRes) {
        textColorRes = colorRes;
    }

    public void setArrowColor(@ColorRes int colorRes) {
        arrowColorRes = colorRes;
        updateView();
    }

    /**
     * The plain look of a settings row.
     */
    public void initStyle() {
        // Both this and setDisplayMode set the title size in pixels from a dimension, so whichever
        // runs last decides it.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.primary_text_size));
    }

    public void setDisplayMode(LinkType linkType) {
        // Any other value, null included, leaves the text colour and size as they are and only
        // reapplies the stored state.
        if (linkType == LinkType.REQUIREMENT) {
            textColorRes = R.color.attrs_default_text_color;
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.medium_text_size));
        }
        updateView();
    }

    @Override
    protected void updateView() {
        if (textRes != 0) {
            titleView.setText(textRes);
        }
        titleView.setTextColor(ContextCompat.getColor(getContext(), textColorRes));
        // Going through setSubtitle shows or hides the subtitle line again from the stored text.
        setSubtitle(subtitle);
        // The arrow is tinted again on every update, which is how a colour from setArrowColor
        // takes effect.
        arrowView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_attrs_more, arrowColorRes));
    }
}
