package news;

import app.news.NewsPresenter;
import app.news.NewsView2;
import ru.zenrenix.taxophone.ui.news.NewsActivity;

/**
 * Writes the injected presenter and view straight into the activity's fields.
 */
public final class NewsInjections {

    public static void injectPresenter(NewsActivity instance, NewsPresenter presenter) {
        instance.presenter = presenter;
    }

    public static void injectView(NewsActivity instance, NewsView2 view) {
        instance.view = view;
    }
}
