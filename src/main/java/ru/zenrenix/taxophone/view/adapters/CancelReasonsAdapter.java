/*
 * Shows cancel reasons as radio-button rows in a RecyclerView. The caller supplies the list
 * through setRequirements, and every row is inflated from one layout. On bind, each row's title,
 * icon and font family follow that reason's selected flag, and the row container is then passed
 * with its position to the base adapter's setupItemView.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import cancel.CancelReason;

public class CancelReasonsAdapter
        extends BaseRecyclerAdapter<CancelReasonsAdapter.RequirementViewHolder> {
    /**
     * Null until setRequirements is called; getItemCount reports zero in that case, so no row is
     * bound before data arrives.
     */
    private List<CancelReason> requirements;

    public CancelReasonsAdapter() {
        TaxophoneApplication.instance();
    }

    /**
     * Only stores the reference; nothing in this method asks the RecyclerView to redraw.
     */
    public void setRequirements(List<CancelReason> requirements) {
        this.requirements = requirements;
    }

    @Override
    public int getItemCount() {
        if (requirements != null) {
            return this.requirements.size();
        }
        return 0;
    }

    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_requirements, parent, false);

        return new RequirementViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RequirementViewHolder holder, int position) {
        // Reads straight from the stored list, so the position must be below the size getItemCount
        // reported.
        holder.bind(requirements.get(position), position);
    }

    /**
     * Selected rows get the regular sans-serif family and unselected rows the light variant. The
     * style stays NORMAL, so the family alone makes the weight differ.
     */
    private Typeface createTypeface(boolean isActive) {
        int style = Typeface.NORMAL;

        String familyName = isActive ? "sans-serif" : "sans-serif-light";

        return Typeface.create(familyName, style);
    }

    class RequirementViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup container;
        private final TextView title;
        private final ImageView icon;

        RequirementViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_requirements_view);
            title = itemView.findViewById(R.id.item_requirements_title);
            icon = itemView.findViewById(R.id.item_requirements_icon);
        }

        void bind(final CancelReason requirement, int position) {
            final boolean isActive = requirement.isSelected();
            title.setText(requirement.getTitle());
            // Both branches set the icon and the typeface, so a recycled holder never keeps the
            // previous reason's look.
            if (isActive) {
                icon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_radio_button_active));
                title.setTypeface(createTypeface(true));
            }
            else {
                icon.setImageResource(R.drawable.icon_radio_button_inactive);
                title.setTypeface(createTypeface(false));
            }
            setupItemView(this.container, position);
        }
    }
}
