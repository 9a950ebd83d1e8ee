package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;

/**
 * Grid of photos from the device, given as file paths. A tap reports to the item click listener;
 * a long tap reports to the select listener. In selection mode every cell shows whether its path
 * is among the selected images.
 */
public class MediaAdapter extends BaseRecyclerAdapter<MediaAdapter.MediaViewHolder> {
    private final Context context;
    private final ArrayList<String> selectedImages = new ArrayList<>();
    private List<String> images = new ArrayList<>();
    private boolean selectionMode;
    private int imageSize;
    private SelectionListener selectListener;

    public MediaAdapter(Context context) {
        this.context = context;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    /**
     * The live list: callers change the selection through it.
     */
    public ArrayList<String> getSelectedImages() {
        return selectedImages;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Adds the image at the position to the selection, or removes it when it is already there.
     */
    public void toggleSelection(int position) {
        String path = images.get(position);
        if (!selectedImages.remove(path)) {
            selectedImages.add(path);
        }
    }

    /**
     * Cell side in pixels; cells created before the call keep their size.
     */
    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    public void setOnItemSelectListener(SelectionListener listener) {
        this.selectListener = listener;
    }

    public void reload() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_media, parent, false);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = imageSize;
        params.height = imageSize;
        view.setLayoutParams(params);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
        holder.bind(images.get(position), position);
    }

    @Override
    public int getItemCount() {
        return images != null ? images.size() : 0;
    }

    class MediaViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final ImageView checkView;

        MediaViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.media_image);
            checkView = itemView.findViewById(R.id.media_check);
        }

        void bind(String path, int position) {
            Glide.with(context)
                    .load(new File(path))
                    .centerCrop()
                    .error(R.drawable.ic_photo_load_error)
                    .into(imageView);

            checkView.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            checkView.setImageResource(selectedImages.contains(path)
                    ? R.drawable.icon_checkbox_active
                    : R.drawable.icon_chek_inactive);

            setupItemView(itemView, position);
            itemView.setOnLongClickListener(v -> {
                if (selectListener != null) {
                    selectListener.onItemSelected(position);
                }
                return true;
            });
        }
    }
}
