/*
 * Keeps the last loaded news list and the category tabs, and becomes the view's listener in
 * attachView. refreshData either shows the kept list again or starts a load on an IO thread. The
 * load's result comes back on the main thread to onNewsLoaded or onLoadError; both hide the
 * progress and redraw the list. getCategories rebuilds the tabs, and currentTabIndex maps
 * selectedTab onto them. detachView disposes any load in flight before it drops the view.
 */
package app.news

import android.content.Context
import app.garlavex.GarlaVexManager
import app.order.OrderManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import logging.ErrorLogger
import news.NewsManager
import newsfeed.NewsScreen
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem
import ru.zenrenix.taxophone.ui.news.NewsCategory
import ru.zenrenix.taxophone.ui.news.NewsMode

/**
 * Loads the news of the selected company and shows those of the selected tab's category.
 */
class NewsPresenterImpl(private val context: Context) : NewsPresenter, NewsView2.Listener {

    /**
     * Stays -1 until the user picks a tab; currentTabIndex reads any value outside the current
     * tabs as the first tab.
     */
    override var selectedTab: Int = -1

    private var view: NewsView2? = null
    private var callback: NewsScreen.Callback? = null
    private var mode = NewsMode.DEFAULT
    private var needToLoad = false
    private var autoRun = false
    /**
     * Items may be null; isInCategory leaves null items out of a category's tab.
     */
    private var news: List<NewsItem?> = emptyList()
    /**
     * Holds the tabs from the last getCategories call; onNewsLoaded compares against it to tell
     * whether the tab set changed.
     */
    private var categories: List<NewsCategory> = emptyList()
    /**
     * The load in flight, if any; cancelLoading disposes it and clears this.
     */
    private var loading: Disposable? = null

    override fun attachView(view: NewsView2) {
        this.view = view
        view.setListener(this)
    }

    override fun detachView() {
        cancelLoading()
        view = null
    }

    override fun setMode(mode: NewsMode) {
        this.mode = mode
    }

    override fun setCallback(callback: NewsScreen.Callback) {
        this.callback = callback
    }

    override fun setNeedToLoadNews(needToLoad: Boolean) {
        this.needToLoad = needToLoad
    }

    override fun setAutoRun(autoRun: Boolean) {
        this.autoRun = autoRun
    }

    override fun getCategories(): List<NewsCategory> {
        // Stores the result as well as returning it, so refreshViews and currentTabIndex work on
        // the tabs last built. Example: news but no actions gives [DEFAULT], actions but no news
        // gives [DISCOUNTS], and neither still gives [DEFAULT].
        categories = if (mode == NewsMode.DISCOUNTS) {
            listOf(NewsCategory.DISCOUNTS)
        } else {
            val manager = NewsManager.getInstance()
            val result = ArrayList<NewsCategory>()
            if (manager.hasNews() || !manager.hasActions()) result.add(NewsCategory.DEFAULT)
            if (manager.hasActions()) result.add(NewsCategory.DISCOUNTS)
            result
        }
        return categories
    }

    override fun getOrderProvider(): OrderManager = OrderManager.getInstance()

    override fun refreshData() {
        // Skips the server when no load is asked for and a list is kept; an empty list always
        // loads, even with needToLoad false.
        if (!needToLoad && news.isNotEmpty()) {
            refreshViews()
            return
        }
        // Any running load is disposed first, so only the newest answer reaches onNewsLoaded.
        cancelLoading()
        view?.setProgressVisible(true)
        loading = NewsManager.getInstance().loadNews(GarlaVexManager.getInstance().groupId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onNewsLoaded(it) }, { onLoadError(it) })
    }

    override fun refreshTabs() {
        view?.selectTab(currentTabIndex())
    }

    override fun refreshViews() {
        val category = categories.getOrNull(currentTabIndex())
        view?.showNews(news.filter { category == null || isInCategory(it, category) })
    }

    override fun resumeUpdates() {
        // Only marks the next refreshData to fetch; no load starts here.
        if (autoRun) needToLoad = true
    }

    override fun cancelLoading() {
        loading?.dispose()
        loading = null
    }

    override fun onTabSelected(index: Int) {
        selectedTab = index
        refreshViews()
    }

    override fun onRefresh() {
        needToLoad = true
        refreshData()
    }

    override fun onLoadMore() {
        // There is no separate paging: reaching the end reloads the whole list.
        onRefresh()
    }

    /** The list already shows the item read and opened (NewsAdapter); a rebuild would close it. */
    override fun onNewsSelected(newsItem: NewsItem?) {
    }

    override fun onDismissClicked() {
        callback?.onDismiss()
    }

    private fun onNewsLoaded(loaded: List<NewsItem?>) {
        needToLoad = false
        news = loaded
        view?.setProgressVisible(false)
        view?.setRefreshing(false)
        // Example: a load that brings the first action turns the tabs from [DEFAULT] into
        // [DEFAULT, DISCOUNTS]; the lists differ, so the callback's loadNews runs.
        val before = categories
        if (getCategories() != before) callback?.loadNews()
        refreshTabs()
        refreshViews()
    }

    private fun onLoadError(error: Throwable) {
        ErrorLogger.getInstance().logError(error)
        view?.setProgressVisible(false)
        view?.setRefreshing(false)
        // The kept list is shown again, and needToLoad is left as it was, so a requested reload is
        // tried again on the next refreshData.
        refreshViews()
    }

    /**
     * Example: with two tabs, a selectedTab of 2 or -1 gives 0.
     */
    private fun currentTabIndex(): Int =
        if (selectedTab in categories.indices) selectedTab else 0

    /** The offers tab holds the company's actions, the news tab its news. */
    private fun isInCategory(item: NewsItem?, category: NewsCategory): Boolean =
        item != null && (item.getMode() == "action") == (category == NewsCategory.DISCOUNTS)
}
