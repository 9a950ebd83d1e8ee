/*
 * RecyclerView adapter for a row of selectable choices, each an icon with a title taken from a
 * string resource or a plain string. setItems stores the list and computes the gap between items
 * from the screen width. bind tints the icon and title by the selected flag and, when margins are
 * enabled, puts that gap to the right of every item but the last. context must be set before
 * setItems, because the margin computation reads resources from it.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import screen.ScreenUtils;

public class FinishOrderChoiceAdapter extends BaseRecyclerAdapter<FinishOrderChoiceAdapter.ChoiceViewHolder> {
    private List<ChoiceItem> items;

    @Keep
    public static class ChoiceItem {
        /**
         * Marks a choice whose title was given as a string rather than a resource id.
         */
        public static final int NO_RES = -1;

        private final int icon;
        private final int title;

        private final String titleStr;
        private boolean selected;

        public ChoiceItem(int iconId, int titleId) {
            icon = iconId;
            title = titleId;
            titleStr = null;
        }

        public ChoiceItem(int iconId, String title) {
            icon = iconId;
            this.title = NO_RES;
            titleStr = title;
        }

        public int getTitle() {
            return title;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    public class ChoiceViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout rootLayout;
        private final ImageView iconView;
        private final TextView choiceView;

        public ChoiceViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.root);
            iconView = itemView.findViewById(R.id.icon);
            choiceView = itemView.findViewById(R.id.choice);
        }

        private int getIconColor(ChoiceItem item) {
            // Returns a color resource id, the accent color when selected.
            return item.selected ? R.color.accent : R.color.finish_order_choice_icon_color;
        }

        private void clearRightMargin(View view) {
            if (view != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.rightMargin = 0;

                view.setLayoutParams(params);
            }
        }

        private void applyRightMargin(View view) {
            if (view != null && itemMargin > 0) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.rightMargin = itemMargin;

                view.setLayoutParams(params);
            }
        }

        /**
         * A title resource takes precedence; titleStr is used only when the resource id is NO_RES.
         */
        void bind(ChoiceItem item, int position) {

            if (item.title != ChoiceItem.NO_RES) {
                choiceView.setText(item.title);
            } else if (item.titleStr != null) {
                // Titles may carry an escaped "\n" that has to become a real line break
                if (item.titleStr.contains("\\n")) {
                    final String separator = System.getProperty("line.separator");

                    if (separator != null) {
                        choiceView.setText(item.titleStr.replace("\\n", separator));
                    }
                } else {
                    choiceView.setText(item.titleStr);
                }
            }

            // Text color and icon tint come from one resource, so a selected item is drawn
            // entirely in the accent color.
            choiceView.setTextColor(ContextCompat.getColor(context, getIconColor(item)));
            Drawable d = BitmapUtils.getTintedDrawable(item.icon, getIconColor(item));
            iconView.setImageDrawable(d);

            setupItemView(rootLayout, position);

            if (items != null) {
                // Every item but the last gets itemMargin on its right, so the row ends without a
                // trailing gap; with margins disabled every item's right margin is cleared.
                if (position < items.size() - 1 && marginEnabled) {
                    applyRightMargin(rootLayout);
                } else {
                    clearRightMargin(rootLayout);
                }
            }
        }
    }

    /**
     * Read by bind and computeItemMargin, so it must be non-null before setItems is called.
     */
    public Context context;
    private int itemMargin;
    private boolean marginEnabled;

    public FinishOrderChoiceAdapter() {
        injectDependencies();
    }

    private void computeItemMargin() {
        // The int cast applies before doubling, so a 16.5 px small_margin gives 32, not 33.
        int screenMargins =(int) context.getResources().getDimension(R.dimen.small_margin) * 2;
        int screenWidthWithPadding = ScreenUtils.getScreenWidth() - screenMargins;
        int itemWidth = (int) context.getResources().getDimension(R.dimen.answer_item_width);
        int itemMinMargin = (int) context.getResources().getDimension(R.dimen.normal_margin);
        int countVisibleItems = 0;

        // With four items, the width left after four item widths is shared by three gaps: a 1080
        // px screen, 16 px small_margin and 200 px items give (1048 - 800) / 3 = 82 px. Eight
        // items use normal_margin, and any other count leaves itemMargin at its previous value.
        if (items != null && items.size() == 4) {
            countVisibleItems = 4;
            itemMargin = (screenWidthWithPadding - itemWidth * countVisibleItems) / (countVisibleItems - 1);
        } else if (items != null && items.size() == 8) {
            itemMargin = itemMinMargin;
        }
    }

    private void injectDependencies() {
        TaxophoneApplication.getApplication().getInjector().getComponent().inject(this);
    }

    public List<ChoiceItem> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(ChoiceViewHolder holder, int position) {
        if (items != null) {
            holder.bind(items.get(position), position);
        }
    }

    @Override
    public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_choice, parent, false);

        return new ChoiceViewHolder(v);
    }

    /**
     * The margin depends on the list size, so it is recomputed for every new list; a null list
     * keeps the old margin.
     */
    public void setItems(List<ChoiceItem> items) {
        this.items = items;

        computeItemMargin();
    }

    public void setMarginEnabled(boolean marginEnabled) {
        this.marginEnabled = marginEnabled;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
