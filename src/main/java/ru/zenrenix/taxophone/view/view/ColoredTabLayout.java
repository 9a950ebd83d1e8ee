/*
 * Tab bar whose tab icons are tinted to show state. initTabs builds one tab per title with its
 * icon tinted the inactive colour. setTabHighlighted retints one tab's icon with the accent colour
 * or the inactive colour.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;

public class ColoredTabLayout extends TabLayout {

    public ColoredTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initTabs(String[] titles, String[] contentDescriptions, Drawable[] icons) {
        final int colorInActive = ContextCompat.getColor(getContext(), R.color.disabled_marker_color);

        // Any null array adds no tabs.
        if (titles == null || contentDescriptions == null || icons == null) {
            return;
        }

        if (titles.length != contentDescriptions.length
                && contentDescriptions.length != icons.length
                && icons.length != titles.length) {
            return;
        }

        // The description and icon arrays are read by the same index, so each needs at least as
        // many entries as titles, or an ArrayIndexOutOfBoundsException is thrown. The content
        // description also serves as the tab's tag.
        for (int i = 0; i < titles.length; ++i) {
            final TabLayout.Tab tab = newTab().setText(titles[i])
                    .setContentDescription(contentDescriptions[i])
                    .setTag(contentDescriptions[i])
                    .setIcon(icons[i]);
            final Drawable icon = tab.getIcon();
            if (icon != null) {
                // SRC_IN replaces the icon's colours with the inactive colour while keeping its
                // shape.
                icon.setColorFilter(colorInActive, PorterDuff.Mode.SRC_IN);
            }
            addTab(tab);
        }
    }

    /**
     * Passing true tints with the accent colour, false with the inactive colour; a null tab, or a
     * tab without an icon, is left unchanged.
     */
    public void setTabHighlighted(final TabLayout.Tab tab, final boolean changeColor) {
        if (tab == null) {
            return;
        }

        final int colorId = changeColor ? R.color.accent : R.color.disabled_marker_color;
        final int color = ContextCompat.getColor(getContext(), colorId);
        final Drawable icon = tab.getIcon();
        if (icon == null) {
            return;
        }
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
