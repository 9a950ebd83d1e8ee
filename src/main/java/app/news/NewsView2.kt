package app.news

import base.ActionCallback
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem
import ru.zenrenix.taxophone.ui.news.NewsCategory
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * View of the news screen: a tab per category, the news list of the selected tab, pull to refresh
 * and, for offers, a dismiss button.
 */
interface NewsView2 {

    /**
     * What the user does on the screen.
     */
    interface Listener {
        fun onTabSelected(index: Int)

        fun onRefresh()

        fun onLoadMore()

        fun onNewsSelected(newsItem: NewsItem?)

        fun onDismissClicked()
    }

    /**
     * Builds the tabs, one per category; showTabs false hides the tab row and shows the dismiss
     * button instead.
     */
    fun setup(topBarView: TopBarView, callback: ActionCallback?, categories: List<NewsCategory>, showTabs: Boolean)

    fun setListener(listener: Listener)

    fun selectTab(index: Int)

    fun showNews(news: List<NewsItem?>?)

    fun setProgressVisible(visible: Boolean)

    fun setRefreshing(refreshing: Boolean)
}
