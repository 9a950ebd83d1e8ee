/*
 * Lists special transport options as a single-choice list. Each bind reads the selected item from
 * SybeRaManager and compares it with equals. A chosen row gets the active radio icon, the regular
 * typeface and the toolbar title color. Other rows get the inactive icon, the light typeface and
 * the history text color. The selection lives in the manager, so a row changes only when it is
 * rebound, and setItems stores the list without notifying.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import app.sybera.SybeRaManager;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class WorkTypeListAdapter extends BaseRecyclerAdapter<WorkTypeListAdapter.WorkTypeViewHolder> {
    /**
     * Both typefaces are created once and shared by all rows, so bind only swaps references.
     */
    public static final Typeface regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
    /**
     * Application context captured when the adapter is built and used only for color lookups.
     */
    private final Context context = TaxophoneApplication.instance();
    /**
     * Null until setItems, and getItemCount reports zero until then.
     */
    private List<SpecialTransport> items;

    @Override
    public WorkTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_work_type, parent, false);
        return new WorkTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WorkTypeViewHolder holder, int position) {
        holder.bind(position);
    }

    public void setItems(List<SpecialTransport> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    class WorkTypeViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup container;
        private final ImageView icon;
        private final TextView title;

        WorkTypeViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_requirements_view);
            title = itemView.findViewById(R.id.item_requirements_title);
            // Titles wrap to at most four lines.
            title.setMaxLines(4);
            icon = itemView.findViewById(R.id.item_requirements_icon);
        }

        void bind(int position) {
            // A position outside the list leaves the row as it was last bound, with no change to
            // text or style.
            if (position < 0 || position >= items.size()) {
                return;
            }
            SpecialTransport item = items.get(position);
            // A null entry likewise leaves the row untouched.
            if (item == null) {
                return;
            }

            SpecialTransport currentOrderRequirement = SybeRaManager.getInstance().getSelectedItem();

            title.setText(item.getName());
            // equals is called on the item, so a null selection just means no row is checked.
            if (item.equals(currentOrderRequirement)) {
                icon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_radio_button_active));
                title.setTextColor(ContextCompat.getColor(context, R.color.toolbar_title_text_color));
                title.setTypeface(regularTypeface);
            } else {
                icon.setImageResource(R.drawable.icon_radio_button_inactive);
                title.setTextColor(ContextCompat.getColor(context, R.color.order_history_text_color));
                title.setTypeface(lightTypeface);
            }

            // Passes the inner container view, not the root, to setupItemView.
            setupItemView(container, position);
        }
    }
}
