package app.news

import app.order.OrderManager
import newsfeed.NewsScreen
import ru.zenrenix.taxophone.ui.news.NewsCategory
import ru.zenrenix.taxophone.ui.news.NewsMode

/**
 * Presenter of the news and offers screen.
 */
interface NewsPresenter {

    /**
     * Index of the tab shown; -1 picks the first.
     */
    var selectedTab: Int

    fun attachView(view: NewsView2)

    fun detachView()

    fun setMode(mode: NewsMode)

    fun setCallback(callback: NewsScreen.Callback)

    /**
     * With true, the news are fetched from the server on the next refresh.
     */
    fun setNeedToLoadNews(needToLoad: Boolean)

    /**
     * With true, the news are fetched again each time the screen comes back.
     */
    fun setAutoRun(autoRun: Boolean)

    /**
     * The tabs for the mode: offers only in DISCOUNTS mode, otherwise a tab per category that has
     * news.
     */
    fun getCategories(): List<NewsCategory>

    fun getOrderProvider(): OrderManager

    fun refreshData()

    fun refreshTabs()

    fun refreshViews()

    fun resumeUpdates()

    fun cancelLoading()
}
