/*
 * Lists cities in a RecyclerView and marks the selected one. The adapter does not store the
 * selection. Each bind asks GarlaVexManager for its first selected city and compares names, so a
 * row changes its look only when it is rebound, for example after setCities.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import app.garlavex.GarlaVexManager;
import cities.City;

/**
 * Binds a list of cities, each row showing a checked or unchecked state against the first item
 * selected in GarlaVexManager.
 */
public class CityListAdapter extends BaseRecyclerAdapter<CityListAdapter.CityViewHolder> {

    /**
     * Starts empty so getItemCount works before setCities. setCities replaces the reference and
     * refreshes all rows.
     */
    private List<City> cities = new ArrayList<>();

    public void setCities(List<City> cities) {
        this.cities = cities;
        notifyDataSetChanged();
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_city, parent, false);
        return new CityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CityViewHolder holder, int position) {
        holder.bind(cities.get(position), position);
    }

    @Override
    public int getItemCount() {
        // Dereferences the list directly, so setCities must not be given null.
        return cities.size();
    }

    class CityViewHolder extends RecyclerView.ViewHolder {

        private final ImageView icon;
        private final TextView title;

        CityViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.item_city_title);
            icon = itemView.findViewById(R.id.item_city_icon);
        }

        private boolean isCitySelected(City city, City selectedCity) {
            // With no selected city, every row is unchecked, including the one whose isAll() is
            // true.
            if (city == null || selectedCity == null) {
                return false;
            }

            // An entry whose isAll() is true counts as selected whenever any city is selected, so
            // it shows checked alongside the actual choice.
            if (city.isAll()) {
                return true;
            }

            // Compares names ignoring case, so "Kazan" and "KAZAN" match, and two cities with the
            // same name would both show as checked.
            return selectedCity.getName().equalsIgnoreCase(city.getName());
        }

        void bind(City city, int position) {
            title.setText(city.getName());
            City selectedCity = GarlaVexManager.getInstance().findFirstSelectedItem();

            // Colors are resolved against the application context, not the row's own context.
            Context context = TaxophoneApplication.instance();
            if (isCitySelected(city, selectedCity)) {
                title.setTextColor(ContextCompat.getColor(context, R.color.accent));
                icon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_checkbox_active));
            } else {
                title.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                icon.setImageResource(R.drawable.icon_chek_inactive);
            }

            // Passes the title view, not the whole row, to setupItemView.
            setupItemView(title, position);
        }
    }
}
