/*
 * Shows favourite addresses in a RecyclerView, one row per HistoryAddress with a tinted favourites
 * icon, name, title and subtitle. The caller supplies the list through setFavorites and a
 * FavoriteClickListener through setListener. Each row's delete button reports the bound address
 * and its position back through that listener. setFavorites only swaps the list reference without
 * notifying the adapter, so rows refresh only when the caller notifies it.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import history.HistoryAddress;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class FavoriteAddresseeAdapter extends BaseRecyclerAdapter<FavoriteAddresseeAdapter.FavoriteViewHolder> {

    /**
     * Starts empty so getItemCount returns 0 before setFavorites is called; the list passed in
     * later is held by reference, not copied.
     */
    private List<HistoryAddress> favorites = new ArrayList<>();
    /**
     * Null until setListener is called; delete clicks are ignored while it is null.
     */
    private FavoriteClickListener listener;

    @NonNull
    @Override
    public FavoriteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_favorite_addressees_view, parent, false);

        return new FavoriteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FavoriteViewHolder holder, int position) {
        // Passes the adapter position along so a delete click can report which row was pressed.
        holder.bind(favorites.get(position), position);
    }

    @Override
    public int getItemCount() {
        return favorites.size();
    }

    public void setListener(FavoriteClickListener listener) {
        this.listener = listener;
    }

    public void setFavorites(List<HistoryAddress> favorites) {
        this.favorites = favorites;
    }

    public class FavoriteViewHolder extends RecyclerView.ViewHolder {
        private final ConstraintLayout rootLayout;
        private final ImageView iconView;
        private final TextView nameView;
        private final TextView titleView;
        private final TextView subtitleView;
        private final ImageButton deleteButton;

        public FavoriteViewHolder(@NonNull View itemView) {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.favorite_item_root);
            iconView = itemView.findViewById(R.id.favorite_icon);
            nameView = itemView.findViewById(R.id.favorite_name);
            titleView = itemView.findViewById(R.id.favorite_title);
            subtitleView = itemView.findViewById(R.id.favorite_subtitle);
            deleteButton = itemView.findViewById(R.id.delete_icon);
        }

        /**
         * A null entry changes nothing, so a recycled row keeps the texts and delete handler from
         * its previous binding.
         */
        void bind(HistoryAddress favorite, int index) {
            if (favorite != null) {
                iconView.setImageDrawable(
                        BitmapUtils.createTintedIcon(
                                R.drawable.icon_favorites, R.color.disabled_marker_color));
                nameView.setText(favorite.getName());
                titleView.setText(favorite.getTitle());
                subtitleView.setText(favorite.getSubtitle());

                // The lambda captures the position at bind time; if rows shift without a rebind,
                // the index reported is the old one.
                deleteButton.setOnClickListener(v -> onDeleteClick(favorite, index, v));

                setupItemView(rootLayout, index);
            }
        }

        private void onDeleteClick(HistoryAddress favorite, int index, View v) {
            if (listener != null) {
                listener.onFavoriteClick(favorite, index);
            }
        }
    }

    public interface FavoriteClickListener {
        void onFavoriteClick(HistoryAddress favorite, int position);
    }
}
