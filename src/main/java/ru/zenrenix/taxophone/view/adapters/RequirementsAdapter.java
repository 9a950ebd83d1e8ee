/*
 * Shows boolean requirements as rows with a radio-style icon; the icon and the title weight follow
 * the requirement's value. Only BOOL values are rendered: bind returns before touching the views
 * for a null value or any other value type.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class RequirementsAdapter extends BaseRecyclerAdapter<RequirementsAdapter.RequirementViewHolder> {

    private List<Requirement> requirements = new ArrayList<>();

    public RequirementsAdapter() {
        TaxophoneApplication application = TaxophoneApplication.getApplication();
    }



    class RequirementViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup rootView;
        private final TextView titleText;
        private final ImageView iconView;

        RequirementViewHolder(View view) {
            super(view);

            rootView = (ViewGroup)view.findViewById(R.id.item_requirements_view);
            titleText = (TextView)view.findViewById(R.id.item_requirements_title);
            iconView = (ImageView)view.findViewById(R.id.item_requirements_icon);
        }

        /**
         * Chooses the font family from the flag: "sans-serif" for true and "sans-serif-light" for
         * false, both in normal style. The emphasis therefore comes from the family, not from
         * Typeface.BOLD.
         */
        private Typeface createTypeface(final boolean bold) {
            return Typeface.create(bold ? "sans-serif" : "sans-serif-light",Typeface.NORMAL);
        }

        void bind(Requirement brand, int position) {
            if (brand == null)
                return;

            Requirement.Value value = brand.getValue();
            // Returning here also skips setupItemView, so a non-boolean row gets neither its title
            // nor the base adapter's item setup.
            if (value == null ||  value.getValueType() != Requirement.ValueType.BOOL)
                return;

            titleText.setText(brand.getName());
            // True gets the active icon, loaded through BitmapUtils, and a regular-weight title.
            // False gets the inactive icon, set by resource id, and a light title. Both branches
            // set the icon and the typeface, so a recycled row never keeps the previous state.
            if (value.getBooleanValue()) {
                iconView.setImageDrawable(BitmapUtils.loadDrawable(R.drawable.icon_radio_button_active));
                titleText.setTypeface(createTypeface(true));
            }
            else{
                iconView.setImageResource(R.drawable.icon_radio_button_inactive);
                titleText.setTypeface(createTypeface(false));
            }

            setupItemView(rootView, position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RequirementViewHolder requirementViewHolder, int position) {
        // A null requirements list never reaches this line, because getItemCount returns zero for
        // it.
        requirementViewHolder.bind(requirements.get(position), position);
    }

    @NonNull
    @Override
    public RequirementViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.list_item_requirements, viewGroup, false);


        return new RequirementViewHolder(view);
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    @Override
    public int getItemCount() {
        if(requirements != null) {
            return requirements.size();
        } else {
            return 0;
        }
    }
}
