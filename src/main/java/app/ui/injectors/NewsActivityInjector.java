/*
 * Contract for injecting dependencies into a given NewsActivity instance.
 */
package app.ui.injectors;

import ru.zenrenix.taxophone.ui.news.NewsActivity;

public interface NewsActivityInjector {
    void injectMembers(NewsActivity newsActivity);
}
