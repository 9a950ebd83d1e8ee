package newsfeed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import news.NewsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

/**
 * News list: title and text of each item, the title in bold while the item is unread. A tap hands
 * the item and its position to the listener.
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
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_news, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NewsViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    class NewsViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView descriptionView;

        NewsViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.news_title);
            descriptionView = itemView.findViewById(R.id.news_description);
        }

        void bind(NewsListItem item, int position) {
            titleView.setText(item.getTitle());
            titleView.setTypeface(null, item.isRead() ? Typeface.NORMAL : Typeface.BOLD);
            descriptionView.setText(item.getDescription());
            itemView.setOnClickListener(v -> {
                // The listener gets the loaded news item the row was built from.
                NewsItem newsItem = NewsManager.getInstance().findNews(item.getId(), item.getMode());
                if (listener != null && newsItem != null) {
                    listener.onNewsClick(position, newsItem);
                }
            });
        }
    }
}
