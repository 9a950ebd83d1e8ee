/*
 * Shows taxi companies, each with its name, a border that marks the selected one and a logo loaded
 * with Glide. setVtms swaps the list and redraws every row. Binding a row shows a progress bar in
 * place of the logo and starts a Glide request for the company's logo URL, or for the launcher
 * icon when there is none. A shared listener hides the bar and reveals the logo once the request
 * succeeds or fails.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import companies.TaxiCompany;

import recycler.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.EllipsizedTextView;

public class VtmAdapter extends BaseRecyclerAdapter<VtmAdapter.VtmViewHolder> {

    /**
     * Application context from TaxophoneApplication, used for Glide and drawables instead of any
     * view's context.
     */
    private final Context context;
    /**
     * Logo edge length in pixels, read once from a dimension resource and truncated to int; every
     * Glide request is resized to this square.
     */
    private final int iconSize = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.company_icon_sie);
    private List<TaxiCompany> vtms = new ArrayList<>();

    public VtmAdapter() {
        context = TaxophoneApplication.instance();
    }

    @Override
    public VtmViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_vtm, parent, false);

        return new VtmViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VtmViewHolder holder, int position) {
        holder.bind(vtms.get(position), position);
    }

    /**
     * Stores the list as given, without copying; a null list shows zero rows.
     */
    public void setVtms(List<TaxiCompany> vtms) {
        this.vtms = vtms;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return vtms != null ? vtms.size() : 0;
    }

    class VtmViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup itemContainer;
        private final EllipsizedTextView nameView;
        private final ImageView logoView;
        private final ProgressBar loadWaitBar;

        VtmViewHolder(View v) {
            super(v);
            itemContainer = v.findViewById(R.id.item_vtm_view);
            nameView = v.findViewById(R.id.item_vtm_name);
            nameView.setMaxLines(3);
            logoView = v.findViewById(R.id.item_vtm_logo);
            loadWaitBar = v.findViewById(R.id.vtm_icon_load_wait_bar);
        }

        void bind(TaxiCompany vtm, int position) {
            nameView.setText(vtm.getName());
            updateBackground(vtm);
            // The bar is shown and the logo hidden on every bind, because a recycled row may still
            // hold the previous company's logo. INVISIBLE keeps the logo's space, so the row does
            // not change size while loading.
            loadWaitBar.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.INVISIBLE);
            loadLogo(vtm);
            setupItemView(itemContainer, position);
        }

        private void updateBackground(TaxiCompany vtm) {
            itemContainer.setBackgroundResource(vtm.isSelected() ? R.drawable.large_rounded_border_background_selected
                    : R.drawable.large_rounded_border_background_unselected);
        }

        private void loadLogo(TaxiCompany vtm) {
            RequestBuilder<Drawable> load;
            // A missing or empty URL falls back to loading the launcher drawable directly, so the
            // listener still runs and hides the progress bar. With a URL, Glide shows the launcher
            // icon as its error image if loading fails.
            if (vtm.getLogoUrl() != null && !vtm.getLogoUrl().isEmpty()) {
                load = Glide.with(context).load(vtm.getLogoUrl()).override(iconSize, iconSize)
                        .listener(createLogoListener())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .fitCenter()
                        .error(R.drawable.ic_launcher);
            } else {
                load = Glide.with(context).load(ContextCompat.getDrawable(context, R.drawable.ic_launcher))
                        .override(iconSize, iconSize)
                        .listener(createLogoListener())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .fitCenter();
            }

            // Both branches end here: a 250 ms cross-fade from the current content, then the
            // result goes into logoView.
            load.transition(DrawableTransitionOptions.withCrossFade(250)).into(logoView);
        }

        private RequestListener<Drawable> createLogoListener() {
            return new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
                    loadWaitBar.setVisibility(View.GONE);
                    logoView.setVisibility(View.VISIBLE);
                    logoView.setImageResource(R.drawable.ic_launcher);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    loadWaitBar.setVisibility(View.GONE);
                    logoView.setVisibility(View.VISIBLE);
                    return false;
                }
            };
        }
    }
}
