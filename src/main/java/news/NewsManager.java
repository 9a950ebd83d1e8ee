package news;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import api.OrderApi;

import app.garlavex.GarlaVexManager;

import auth.AuthProvider;

import branding.CustomizationManager;

import io.reactivex.Single;

import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import state.AppState;

/**
 * The news and actions (promotions) of each company, from getNewsRequest ({"code":0,
 * "data":{"news":[...]}}, asked with "group" = the company key). An item's mode is "news" or
 * "action". The item a news push names ("news_id", "is_action") is the selected one.
 */
public class NewsManager {

    private static final String MODE_NEWS = "news";
    private static final String MODE_ACTION = "action";

    private static NewsManager instance;

    private final Map<String, List<NewsItem>> newsByGroup = new HashMap<>();

    public static NewsManager getInstance() {
        if (instance == null) {
            instance = new NewsManager();
        }
        return instance;
    }

    /** The selected company's news. */
    public Single<List<NewsItem>> loadNews() {
        return loadNews(GarlaVexManager.getInstance().getSelectedGroupName());
    }

    public Single<List<NewsItem>> loadNews(String groupKey) {
        return Single.fromCallable(() -> {
            JsonElement data = OrderApi.readData(OrderApi.getInstance().get(TaxophoneApiParamsKeeper.getNewsRequest(),
                    AuthProvider.getInstance().getToken(), OrderApi.params("group", groupKey)));
            List<NewsItem> news = new Gson().fromJson(data.getAsJsonObject().get("news"), new TypeToken<ArrayList<NewsItem>>() {
                    }.getType());
            news = news != null ? news : new ArrayList<>();
            // The items the rider has read stay read in the fresh list.
            List<NewsItem> before = newsByGroup.get(groupKey);
            for (NewsItem item : news) {
                for (NewsItem old : before != null ? before : new ArrayList<NewsItem>()) {
                    if (item != null && old != null && old.isRead() && old.getId() == item.getId() && Objects.equals(old.getMode(), item.getMode())) {
                        item.setRead(true);
                    }
                }
            }
            newsByGroup.put(groupKey, news);
            return news;
        });
    }

    private List<NewsItem> current() {
        List<NewsItem> news = newsByGroup.get(GarlaVexManager.getInstance().getSelectedGroupName());
        return news != null ? news : new ArrayList<>();
    }

    private boolean hasMode(String mode) {
        for (NewsItem item : current()) {
            if (item != null && mode.equals(item.getMode())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasNews() {
        return hasMode(MODE_NEWS);
    }

    public boolean hasActions() {
        return hasMode(MODE_ACTION);
    }

    /** The selected company's loaded item of this id and mode; null when there is none. */
    public NewsItem findNews(long id, String mode) {
        for (NewsItem item : current()) {
            if (item != null && item.getId() == id && mode != null && mode.equals(item.getMode())) {
                return item;
            }
        }
        return null;
    }

    /** Whether the company shows news at all. */
    public boolean isAvailable() {
        return CustomizationManager.getInstance().getBoolean("news_enabled");
    }

    public long getUnreadCount(String groupKey) {
        long count = 0;
        List<NewsItem> news = newsByGroup.get(groupKey);
        if (news != null) {
            for (NewsItem item : news) {
                if (item != null && !item.isRead()) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The id of the item a news push names; null without one. */
    public Long getSelectedId() {
        String id = pushValue("news_id");
        try {
            return id != null ? Long.valueOf(id) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The mode of the item a news push names; null without a news push. */
    public String getSelectedMode() {
        if (pushValue("news_id") == null) {
            return null;
        }
        return "true".equalsIgnoreCase(pushValue("is_action")) ? MODE_ACTION : MODE_NEWS;
    }

    private static String pushValue(String key) {
        Map<String, String> extras = AppState.getInstance().getPushExtras();
        return extras != null ? extras.get(key) : null;
    }

    /** Forgets the loaded news, e.g. at logout. */
    public void dispose() {
        newsByGroup.clear();
    }
}
