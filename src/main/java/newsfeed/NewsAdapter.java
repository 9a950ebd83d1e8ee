/*
 * Binds the news list rows and turns taps into an expand/collapse toggle. Row state (read,
 * expanded) lives on the NewsListItem objects. A tap changes the item, rebinds that row with
 * notifyItemChanged, and then looks up the matching loaded NewsItem in NewsManager for the
 * listener. setItems only swaps the list, so the caller must refresh the adapter afterwards.
 */
package newsfeed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import news.NewsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

/**
 * News list: title and date of each item, the title in bold while the item is unread. A tap opens
 * or closes the item's detail (its text, image and link), marks it read and hands the item and its
 * position to the listener.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
    private final Context context;
    private List<NewsListItem> items = new ArrayList<>();
    private OnNewsClickListener listener;

    public interface OnNewsClickListener {
        void onNewsClick(int position, NewsItem newsItem);
    }

    public NewsAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<NewsListItem> items) {
        this.items = items;
    }

    public void setListener(OnNewsClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public NewsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, since RecyclerView
        // attaches rows itself.
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_news, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NewsViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list from setItems shows no rows instead of failing.
        return items != null ? items.size() : 0;
    }

    class NewsViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView dateView;
        private final TextView descriptionView;
        private final ImageView imageView;
        private final TextView linkView;

        NewsViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.news_title);
            dateView = itemView.findViewById(R.id.news_date);
            descriptionView = itemView.findViewById(R.id.news_description);
            imageView = itemView.findViewById(R.id.news_image);
            linkView = itemView.findViewById(R.id.news_link);
        }

        void bind(NewsListItem item, int position) {
            titleView.setText(item.getTitle());
            titleView.setTypeface(null, item.isRead() ? Typeface.NORMAL : Typeface.BOLD);
            dateView.setText(formatDate(item.getDate()));
            descriptionView.setText(item.getDescription());
            // Detail views follow the expanded flag on every bind, so a recycled row never keeps
            // another item's open state.
            descriptionView.setVisibility(item.isExpanded() ? View.VISIBLE : View.GONE);
            // The image is loaded only for an expanded row that has an image address; otherwise
            // the view is just hidden.
            boolean hasImage = item.isExpanded() && !TextUtils.isEmpty(item.getImage());
            imageView.setVisibility(hasImage ? View.VISIBLE : View.GONE);
            if (hasImage) {
                Glide.with(context).load(item.getImage()).into(imageView);
            }
            linkView.setText(item.getLink());
            linkView.setVisibility(item.isExpanded() && !TextUtils.isEmpty(item.getLink()) ? View.VISIBLE : View.GONE);
            // The position is captured at bind time and used both to redraw the row and to report
            // to the listener.
            itemView.setOnClickListener(v -> {
                // The item is updated before notifyItemChanged, so the rebind shows the title in
                // normal weight and the toggled detail.
                item.setRead(true);
                item.setExpanded(!item.isExpanded());
                notifyItemChanged(position);
                // The listener gets the loaded news item the row was built from.
                NewsItem newsItem = NewsManager.getInstance().findNews(item.getId(), item.getMode());
                // If the selected company's loaded news has no match, the tap still toggles the
                // row but the listener is not called.
                if (listener != null && newsItem != null) {
                    listener.onNewsClick(position, newsItem);
                }
            });
        }

        /** The server's "yyyyMMddHHmmss" as a day; an unreadable date as it came. */
        private String formatDate(String date) {
            // Null or empty dates show as an empty string.
            if (TextUtils.isEmpty(date)) {
                return "";
            }
            try {
                // Parsing uses Locale.US so the digits are read the same in every locale; the
                // result is day.month.year, formatted in the device locale.
                return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                        .format(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(date));
            } catch (ParseException e) {
                return date;
            }
        }
    }
}
