/*
 * Hosts the news screen, or its discounts variant, and decides where the user goes on leaving it.
 * onCreate reads the launch flags from the intent extras, has Dagger fill in the presenter and
 * view, sets up the view, and then hands the flags and this callback to the presenter. The
 * presenter is refreshed on resume, and its loading is cancelled on back and on destroy. The
 * static flags written by start() record which activity launched the screen, and openNextScreen
 * reads them to pick the screen to return to.
 */
package ru.zenrenix.taxophone.ui.news

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import butterknife.BindView
import butterknife.ButterKnife
import com.bumptech.glide.Glide
import dependencies.NewsModule
import di.DaggerNewsComponent
import app.news.NewsPresenter
import newsfeed.NewsScreen
import app.news.NewsView2
import app.sybera.SybeRaManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class NewsActivity : BaseActivity(), ActionCallback, NewsScreen.Callback {
    @BindView(R.id.top_bar_view)
    lateinit var topBarView: TopBarView

    @BindView(R.id.container)
    lateinit var container: ViewGroup
    lateinit var presenter: NewsPresenter
    lateinit var view: NewsView2

    /**
     * A "mode" of 1 gives DISCOUNTS. Any other value, a missing key (getInt returns 0) or no
     * extras at all gives DEFAULT, so start(ctx, false, 1, 0, false) yields DISCOUNTS.
     */
    private val newsMode: NewsMode
        get() = if (intent != null && intent.extras != null)
            when (intent.extras!!.getInt("mode")) {
                1 -> NewsMode.DISCOUNTS
                -1 -> NewsMode.DEFAULT
                else -> NewsMode.DEFAULT
            }
            else NewsMode.DEFAULT

    /**
     * Returns -1 only when there are no extras. If extras exist but lack the key, getInt returns
     * 0.
     */
    private val selectedTab: Int
        get() {
            if (intent != null && intent.extras != null) {
                return intent.extras!!.getInt("selected")
            }
            return -1
        }
    /**
     * Is false both when there are no extras and when the key is absent. The same holds for
     * needToLoadNews below.
     */
    private val autoRun: Boolean
        get() {
            if (intent != null && intent.extras != null) {
                return intent.extras!!.getBoolean("auto_run")
            }
            return false
        }
    private val needToLoadNews: Boolean
        get() {
            if (intent != null && intent.extras != null) {
                return intent.extras!!.getBoolean("need_to_load_news")
            }
            return false
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_actions_news)
        // Binding has to come before topBarView and container are read, and injection before
        // presenter and view are touched, because all four are lateinit and would throw if read
        // first.
        ButterKnife.bind(this)
        initDependencies()
        presenter.setMode(newsMode)
        // The last argument is true in every mode except DISCOUNTS.
        view.setup(topBarView, this, presenter.getCategories(), newsMode != NewsMode.DISCOUNTS)
        showContent(container.id, view as View)
        // The view is attached first, and the tab, load flag, callback and auto-run flag are
        // passed only after that.
        presenter.attachView(view)
        presenter.selectedTab = selectedTab
        presenter.setNeedToLoadNews(needToLoadNews)
        presenter.setCallback(this)
        presenter.setAutoRun(autoRun)
    }

    /**
     * Launched from SelectCrewActivity with a current order, this opens FinishOrderActivity if the
     * order is finished and SelectCrewActivity otherwise. Launched from BundlesStatusActivity
     * while mapSize > 0, it opens BundlesStatusActivity. In every other case MainActivity becomes
     * the only screen.
     */
    private fun openNextScreen() {
        if (fromSelectCrew && presenter.getOrderProvider().hasCurrentOrder()) {
            if (presenter.getOrderProvider().isOrderFinished()) {
                FinishOrderActivity.startWithoutState(this)
            } else {
                SelectCrewActivity.startWithHistory(this, null)
            }
        } else if (fromBundlesStatus && SybeRaManager.getInstance().mapSize > 0) {
            BundlesStatusActivity.start(this)
        } else {
            MainActivity.startAsOnlyScreen(this)
        }
    }

    override fun onDestroy() {
        presenter.cancelLoading()
        presenter.detachView()
        // Clears Glide's in-memory image cache once the presenter has stopped loading and released
        // the view.
        Glide.get(this).clearMemory()
        super.onDestroy()
    }

    /**
     * Dismissal always goes to MainActivity and ignores the launcher flags that openNextScreen
     * uses.
     */
    override fun onDismiss() {
        MainActivity.startAsOnlyScreen(this)
        finish()
    }

    override fun onBackPressed() {
        presenter.cancelLoading()
        // The next screen is started before super.onBackPressed finishes this activity.
        openNextScreen()
        super.onBackPressed()
    }

    /**
     * Routes this callback through the same cancel-and-navigate path as the back button.
     */
    override fun call() {
        onBackPressed()
    }

    fun initDependencies() {
        DaggerNewsComponent.builder()
            .newsModule(NewsModule(this))
            .component()
            .injectMembers(this)
    }

    /**
     * Resumes the presenter's updates, then refreshes its data, tabs and views, in that order, on
     * every return to the foreground.
     */
    override fun onResume() {
        super.onResume()
        presenter.resumeUpdates()
        presenter.refreshData()
        presenter.refreshTabs()
        presenter.refreshViews()
    }

    /**
     * Подгружаем новости
     */
    override fun loadNews() {
        // Repeats the view setup from onCreate so that it picks up the presenter's current
        // categories.
        view.setup(topBarView, this, presenter.getCategories(), newsMode != NewsMode.DISCOUNTS)
    }

    companion object {
        /**
         * These flags are shared by every instance and keep their value until the next start()
         * call overwrites them.
         */
        private var fromSelectCrew = false
        private var fromBundlesStatus = false

        @JvmStatic
        fun start(context: Context?, needToLoadNews: Boolean, mode: Int, selected: Int, autoRun: Boolean) {
            // A null context returns before anything is launched or any flag is changed.
            val intent = Intent(context ?: return, NewsActivity::class.java)
            intent.putExtra("need_to_load_news", needToLoadNews)
            intent.putExtra("mode", mode)
            intent.putExtra("selected", selected)
            intent.putExtra("auto_run", autoRun)
            context?.startActivity(intent)
            // The launcher is matched by its simple class name, so any other context clears both
            // flags.
            fromSelectCrew = context?.javaClass?.simpleName == "SelectCrewActivity"
            fromBundlesStatus = context?.javaClass?.simpleName == "BundlesStatusActivity"
        }
    }
}
