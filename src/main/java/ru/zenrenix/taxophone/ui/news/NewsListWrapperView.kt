/*
 * Wraps a RecyclerView that shows news items and reports selection and paging to a Listener. The
 * owner stores a list with setNewsList and then calls showNews, which converts the items into
 * NewsListItem rows and installs a new NewsAdapter. A scroll listener asks for more items when the
 * list has stopped at its bottom. A click, or an item preselected through NewsManager's id and
 * mode, marks the item read, notifies the listener and scrolls to it after a 250 ms delay.
 */
package ru.zenrenix.taxophone.ui.news

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import butterknife.BindView
import butterknife.ButterKnife
import news.NewsManager
import newsfeed.NewsAdapter
import newsfeed.NewsListItem
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem
import ru.zenrenix.taxophone.view.adapters.StartAlignedLayoutManager
import ru.zenrenix.taxophone.view.view.base.BaseView

class NewsListWrapperView(context: Context, attrs: AttributeSet?) : BaseView(context, attrs),
    NewsAdapter.OnNewsClickListener {
    @BindView(R.id.recycler_view)
    lateinit var recyclerView: RecyclerView

    /**
     * Null and empty are handled differently: an empty list hides the RecyclerView, while null
     * shows it with no rows.
     */
    private var newsList: List<NewsItem?>? = null
    var listener: Listener? = null

    init {
        init()
    }

    /**
     * The layout is inflated and bound here, during construction, so recyclerView can be used
     * before the scroll listener is added.
     */
    private fun init() {
        addView(LayoutInflater.from(context).inflate(R.layout.layout_news_list_wrapper, this, false))
        ButterKnife.bind(this)
        setupScrollListener()
    }

    private fun setupScrollListener() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, i: Int) {
                super.onScrollStateChanged(recyclerView, i)
                // Loading more requires all of these: the list cannot scroll further down
                // (direction 1), scrolling is idle, and the first item's hasMore() is true. Only
                // item 0's flag is consulted.
                if (!recyclerView.canScrollVertically(1)
                    && i == RecyclerView.SCROLL_STATE_IDLE
                    && newsList != null && newsList!!.isNotEmpty() && newsList!![0]?.hasMore() == true
                ) {

                    listener?.onLoadMore()
                }
            }
        })
    }

    fun setNewsList(newsList: List<NewsItem?>?) {
        this.newsList = newsList
    }

    override fun onNewsClick(i: Int, newsItem: NewsItem) {
        // The position i refers to the built row list, and the whole action runs 250 ms after the
        // click.
        recyclerView.handler.postDelayed({
            newsItem.setRead(true)
            listener?.onNewsSelected(newsItem)

            recyclerView.layoutManager?.smoothScrollToPosition(
                recyclerView,
                RecyclerView.State(),
                i
            )
        }, 250)
    }

    /**
     * Показываем список новостей
     */
    fun showNews() {
        bindAdapter()
    }

    private fun bindAdapter() {
        // An empty list returns early and leaves any previous adapter in place. Otherwise a new
        // adapter replaces the old one on every call.
        if (newsList != null && newsList!!.isEmpty()) {
            recyclerView.visibility = GONE
            return
        } else {
            recyclerView.visibility = VISIBLE
        }
        val adapter = NewsAdapter(context)
        adapter.setItems(buildItems(newsList))
        adapter.notifyDataSetChanged()
        adapter.setListener(this)
        (recyclerView.itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
        (recyclerView.itemAnimator as SimpleItemAnimator).setAddDuration(250)
        recyclerView.layoutManager = StartAlignedLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter
    }

    /**
     * Null entries are skipped and a null link becomes "". A row counts as selected only if both
     * its id and its mode match NewsManager's stored values.
     */
    private fun buildItems(list: List<NewsItem?>?): List<NewsListItem> {
        val result: MutableList<NewsListItem> = ArrayList<NewsListItem>()
        val selectedId: Long? = NewsManager.getInstance().getSelectedId()
        val selectedMode: String? = NewsManager.getInstance().getSelectedMode()

        if (list != null && list.isNotEmpty()) {
            // index counts only non-null items, i.e. positions in the result list
            var index = -1
            for (newsItem in list) {
                if (newsItem == null) continue

                val item = NewsListItem(
                    newsItem.getId(),
                    newsItem.getTitle(),
                    newsItem.getDescription(),
                    newsItem.image,
                    newsItem.getMode(),
                    newsItem.hasMore(),
                    newsItem.getLink() ?: "",
                    false,
                    newsItem.date,
                    newsItem.getCategory()
                )
                item.setRead(newsItem.isRead())

                val isSelected = (
                        item.getId() == selectedId && item.getMode() == selectedMode
                        )
                index++
                item.setSelected(isSelected)
                result.add(item)

                // если новость сразу выбрана
                if (isSelected) {
                    item.setExpanded(true)
                    // This passes the row's position among non-null items, so for [null, A, B]
                    // with B selected it passes 1. Because the action is delayed, it runs after
                    // bindAdapter has installed the adapter.
                    onNewsClick(index, newsItem)
                }
            }
        }

        return result
    }

    /**
     * Implemented by the owner to receive the selected item and load-more requests.
     */
    interface Listener {
        fun onNewsSelected(newsItem: NewsItem?)

        fun onLoadMore()
    }
}
