/*
 * Lists selected files by name, each with a remove icon, and reports title and remove clicks by
 * position to a SelectedFileListener. Each entry is a pair whose first element is the displayed
 * name and whose second is a path. The path is what colorFor and isSelected test against the
 * selected and excluded name lists. A row whose path is in selectedNames gets a faded remove icon,
 * and clicks on that icon are ignored.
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

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class SelectedFilesAdapter extends BaseRecyclerAdapter<SelectedFilesAdapter.SelectedFileViewHolder> {

    public interface SelectedFileListener {
        void onTitleClick(int position);
        void onPhotoRemoveClick(int position);
    }

    private SelectedFileListener listener;
    private List<Pair<String, String>> files = new ArrayList<>();
    /**
     * Never null after setExcludedNames, which replaces null with an empty list. selectedNames may
     * stay null, and the methods that use it check for that.
     */
    private List<String> excludedNames = new ArrayList<>();
    private List<String> selectedNames;

    public SelectedFilesAdapter(){

    }

    class SelectedFileViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleText;
        private final ImageView removeIcon;

        public SelectedFileViewHolder(View view) {
            super(view);

            titleText = (TextView)view.findViewById(R.id.order_statistics_remove_photo_title);
            removeIcon = (ImageView)view.findViewById(R.id.order_statistics_remove_photo_img);
        }

        /**
         * With no selected names, every title uses the link color. Otherwise a path in either list
         * gets the link color and any other path gets the heart color.
         */
        private int colorFor(final String name) {
            Context context = TaxophoneApplication.instance();
            if (selectedNames == null || selectedNames.isEmpty())
                return ContextCompat.getColor(context, R.color.add_photo_link_color);

            return (selectedNames.contains(name) || excludedNames.contains(name)) ? ContextCompat.getColor(context, R.color.add_photo_link_color) : ContextCompat.getColor(context, R.color.favorite_heart_color);
        }

        private boolean isSelected(final String name) {
            if (selectedNames == null || selectedNames.isEmpty())
                return false;

            return selectedNames.contains(name);
        }

        private void onTitleClicked(int position, View view) {
            listener.onTitleClick(position);
        }

        private void onPhotoClicked(boolean selected, int position, View view) {
            if (!selected)
                listener.onPhotoRemoveClick(position);
        }

        void bind(Pair<String, String> pair, int position) {
            // A null pair or an empty name leaves the row as the recycled holder had it.
            if (pair == null || pair.first.isEmpty())
                return;

            String name = pair.first;
            String path = pair.second;
            // название
            titleText.setText(name);
            titleText.setTextColor(colorFor(path));

            // иконка удаления
            removeIcon.setImageDrawable(BitmapUtils.getPressableDrawable(R.drawable.ic_remove_photo, R.color.accent, R.color.accent_darken));

            // Click handlers and the icon alpha are set only when a listener exists. Each lambda
            // captures the position and the selected flag from this bind, so the callback reports
            // the position the row had when it was bound.
            if (listener != null) {
                titleText.setOnClickListener((v)->onTitleClicked(position, v));

                boolean selected = isSelected(path);
                removeIcon.setAlpha(selected ? 0.25f : 1.0f);

                removeIcon.setOnClickListener((v)->onPhotoClicked(selected, position, v));
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SelectedFileViewHolder selectedFileViewHolder, int position) {
        selectedFileViewHolder.bind(files.get(position), position);
    }

    @NonNull
    @Override
    public SelectedFileViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.list_item_selected_file, viewGroup, false);
        return new SelectedFileViewHolder(view);
    }

    public void setFiles(List<Pair<String, String>> files) {
        // Null becomes an empty list, so onBindViewHolder and getItemCount never see null here.
        this.files = (files == null) ? new ArrayList<>() : files;
    }

    public void setListener(SelectedFileListener listener) {
        this.listener = listener;
    }

    public void setExcludedNames(List<String> excludedNames) {
        this.excludedNames = (excludedNames == null) ? new ArrayList<>() : excludedNames;
    }

    public void setSelectedNames(List<String> selectedNames) {
        this.selectedNames = selectedNames;
    }

    @Override
    public int getItemCount() {
        return (files != null) ? files.size() : 0;
    }
}
