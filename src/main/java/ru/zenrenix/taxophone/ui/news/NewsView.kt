/*
 * Shows the news list under category tabs and forwards each user event, tab selection, pull to
 * refresh, the dismiss button, item taps and loading more, to one listener set by setListener.
 * setup rebuilds the tabs and top bar on each call; the showTabs flag picks the title and whether
 * the tabs or the dismiss button show.
 */
package ru.zenrenix.taxophone.ui.news

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.news.NewsView2
import base.ActionCallback
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.tabs.TabLayout
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import topbar.BarBackgroundType

/**
 * The news screen: a tab per category over the news list, pull to refresh, and for the offers
 * alone a button that closes the screen instead of the tabs.
 */
class NewsView(context: Context) : BaseView(context), NewsView2 {

    @BindView(R.id.news_tab)
    lateinit var tabLayout: TabLayout

    @BindView(R.id.news_list_wrapper)
    lateinit var wrapper: NewsListWrapperView

    @BindView(R.id.download_progress)
    lateinit var progressBar: ProgressBar

    @BindView(R.id.swipe_to_refresh)
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    @BindView(R.id.discounts_dismiss)
    lateinit var dismissButton: Button

    /**
     * Null until setListener; events before that are dropped by the safe calls below.
     */
    private var listener: NewsView2.Listener? = null

    init {
        addView(LayoutInflater.from(context).inflate(R.layout.layout_news_view, this, false))
        ButterKnife.bind(this)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                listener?.onTabSelected(tab.position)
            }

            // Only a change of tab reaches the listener; tapping the current tab does nothing.
            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        swipeRefreshLayout.setOnRefreshListener { listener?.onRefresh() }
        dismissButton.setOnClickListener { listener?.onDismissClicked() }
        wrapper.listener = object : NewsListWrapperView.Listener {
            override fun onNewsSelected(newsItem: NewsItem?) {
                listener?.onNewsSelected(newsItem)
            }

            override fun onLoadMore() {
                listener?.onLoadMore()
            }
        }
    }

    override fun setup(topBarView: TopBarView, callback: ActionCallback?, categories: List<NewsCategory>, showTabs: Boolean) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonVisibility(true, false)
        topBarView.setTitleLargeStyle()
        topBarView.setBackgroundType(BarBackgroundType.WHITE)
        topBarView.setBackBackgroundType(BarBackgroundType.WHITE)
        topBarView.setClickListener { callback?.call() }
        topBarView.setTitle(context.getString(if (showTabs) R.string.nav_item_news else R.string.actions_tab_title))
        topBarView.refresh()

        // Old tabs are cleared first, so calling setup again leaves one tab per current category.
        // Tabs are added unselected, so no selection event fires while building.
        tabLayout.removeAllTabs()
        for (category in categories) {
            // DISCOUNTS gets the offers title and every other category the news title; for a news
            // category plus DISCOUNTS that gives two tabs, shown only if showTabs is true.
            val title = if (category == NewsCategory.DISCOUNTS) R.string.actions_tab_title else R.string.nav_item_news
            tabLayout.addTab(tabLayout.newTab().setText(title), false)
        }
        // A single category needs no tabs either.
        tabLayout.visibility = if (showTabs && categories.size > 1) View.VISIBLE else View.GONE
        // The dismiss button is the opposite of showTabs, so it shows whenever tabs are off.
        dismissButton.visibility = if (showTabs) View.GONE else View.VISIBLE
    }

    override fun setListener(listener: NewsView2.Listener) {
        this.listener = listener
    }

    override fun selectTab(index: Int) {
        // An index past the tabs finds null and is ignored; selecting the current tab counts as a
        // reselect and reaches no listener.
        tabLayout.getTabAt(index)?.select()
    }

    override fun showNews(news: List<NewsItem?>?) {
        // Sets the list before showing it; a null list is passed to the wrapper as is.
        wrapper.setNewsList(news)
        wrapper.showNews()
    }

    override fun setProgressVisible(visible: Boolean) {
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setRefreshing(refreshing: Boolean) {
        swipeRefreshLayout.isRefreshing = refreshing
    }
}
