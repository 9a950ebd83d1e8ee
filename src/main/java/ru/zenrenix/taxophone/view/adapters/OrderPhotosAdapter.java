/*
 * Shows order photos as text rows. Each row is labelled from a string resource with the photo's
 * number and coloured by whether the photo is available. Callers hand in the list through
 * setPhotos. onBindViewHolder formats the label and passes it, with the availability flag and
 * position, to the view holder, which also hands its root view to the base adapter's
 * setupItemView.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback.Photos;

public class OrderPhotosAdapter extends BaseRecyclerAdapter<OrderPhotosAdapter.SelectedFileViewHolder> {

    /**
     * Starts empty, and setPhotos never sets it to null, so onBindViewHolder can index it
     * directly.
     */
    private List<Photos> photos = new ArrayList<>();

    @SuppressWarnings("StringFormatMissingArgument")
    private static String formatFileName(int photoNum) {
        // Substitutes the photo number into a string resource read through the application
        // instance, so no view context is needed; for number 3 the resource's placeholder becomes
        // 3.
        return String.format(TaxophoneApplication.instance().getString(R.string.image_viewer_file_stub), photoNum);
    }

    public List<Photos> getPhotos () {
        return photos;
    }

    @Override
    public SelectedFileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_selected_file, parent, false);

        return new SelectedFileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectedFileViewHolder holder, final int position) {
        holder.bind(formatFileName(photos.get(position).getNumber()), photos.get(position).isAvailable(), position);
    }

    @Override
    public int getItemCount() {
        return photos != null ? photos.size() : 0;
    }

    /**
     * A null list is replaced by a new empty one, and any other list is stored as given, not
     * copied, so later changes to it show up in the adapter. No notify call is made here, so a
     * redraw needs a separate notify.
     */
    public void setPhotos(List<Photos> newPhotos) {
        photos = (null == newPhotos) ? new ArrayList<>() : newPhotos;
    }

    class SelectedFileViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup rootView;
        private final TextView titleView;
        private final ImageView imageView;

        public SelectedFileViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.root_view);
            titleView = itemView.findViewById(R.id.order_statistics_remove_photo_title);
            imageView = itemView.findViewById(R.id.order_statistics_remove_photo_img);
        }

        void bind(String fileName, boolean isAvailable, int position) {
            // A null or empty label skips the whole update, so a recycled row keeps the text and
            // colour it had before.
            if (fileName != null && !fileName.isEmpty()) {
                titleView.setText(fileName);
                imageView.setVisibility(View.GONE);
                setupItemView(rootView, position);
                Context context = TaxophoneApplication.instance();
                // Available photos get the add-photo colour selector, unavailable ones the header
                // text colour.
                titleView.setTextColor(ContextCompat.getColor(context, isAvailable? R.color.add_photo_color_selector: R.color.order_history_header_text_color));
            }
        }
    }
}
