/*
 * Runs the media viewer screen. start() saves an exit callback in the companion object and
 * launches the activity with a "mode" extra. onCreate binds the views, injects the presenter and
 * UI, puts the UI into the container and passes the mode to the presenter as its search query
 * before loading begins. Back handling asks the presenter for its state: the screen either resets
 * the viewer, clears a selection, or notifies the callback and closes. The callback is static, so
 * every instance shares it, and it is cleared each time the screen is left.
 */
package ru.zenrenix.taxophone.ui.media_viewer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import butterknife.BindView
import butterknife.ButterKnife
import dependencies.MediaViewerModule
import di.DaggerMediaViewerActivityMembersInjector
import imageviewer.MediaViewerPresenter
import imageviewer.MediaViewerUi
import javax.inject.Inject
import screens.Screens
import topbar.BarBackgroundType
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity.ExitCallback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class MediaViewerActivity : BaseActivity(), ActionCallback, MediaViewerPresenter.PresenterView {

    companion object {
        // Notified when the screen is left
        private var closeCallback: ExitCallback? = null

        @JvmStatic
        fun start(context: Context?, callback: ExitCallback?, mode: String?) {
            // The callback is stored before the null-context check, so a null context still
            // replaces an earlier callback even though nothing is launched.
            closeCallback = callback
            val intent = Intent(context ?: return, MediaViewerActivity::class.java)
            intent.putExtra("mode", mode)
            context?.startActivity(intent)
        }
    }

    @BindView(R.id.content_container)
    lateinit var container: ViewGroup

    @BindView(R.id.standard_top_bar)
    lateinit var topBarView: TopBarView

    @Inject
    lateinit var presenter: MediaViewerPresenter

    @Inject
    lateinit var view: MediaViewerUi

    /**
     * Returns null when the activity was started without extras.
     */
    private fun getMode(): String? {
        val extras = intent?.extras ?: return null
        return extras.getString("mode")
    }

    private fun restartScreen() {
        // Runs from onResume, so the screen is tracked each time it comes back to the foreground,
        // with an empty Bundle.
        presenter.getAnalytics().trackScreen(this, Screens.MEDIA_VIEWER, MediaViewerActivity::class.java, Bundle())
    }

    /**
     * Reached from the top bar click through call(). The order of checks decides the outcome. If a
     * search query is set and selection mode is also on, the screen exits and the selection is not
     * cleared. The reset and clear branches return early, so they stay on the screen.
     */
    private fun handleBack() {
        when {
            presenter.hasSearchQuery() -> closeCallback?.onExit()
            presenter.isViewReady() -> {
                presenter.resetView()
                return
            }
            presenter.isSelectionMode() -> {
                presenter.clearSelection()
                return
            }
            else -> closeCallback?.onExit()
        }
        // Cleared after notifying so the static field does not hold the callback once the screen
        // is gone.
        closeCallback = null
        super.onBackPressed()
    }

    override fun close() {
        closeCallback?.onExit()
        closeCallback = null
        finish()
    }

    override fun requestActivity() {
        presenter.requestPermissions(this)
    }

    override fun setBackButtonType(buttonType: BarBackgroundType) {
        topBarView.setBackBackgroundType(buttonType)
        topBarView.refresh()
    }

    override fun showTitle(title: String) {
        topBarView.setTitle(title)
        topBarView.refresh()
    }

    override fun call() {
        handleBack()
    }

    /**
     * Unlike handleBack, hardware back never checks selection mode. A ready view with no query is
     * reset instead of leaving the screen.
     */
    override fun onBackPressed() {
        if (!presenter.isViewReady() || presenter.hasSearchQuery()) {
            closeCallback?.onExit()
            closeCallback = null
            super.onBackPressed()
        } else {
            presenter.resetView()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        ButterKnife.bind(this)
        // Must run before the next lines, which read the lateinit presenter and view and would
        // throw if they were uninjected.
        injectDependencies()

        view.setupTopBar(topBarView, this, presenter.getTopBarAction())

        // The injected MediaViewerUi has to be a View; otherwise this cast throws.
        showContent(container.id, view as View)
        presenter.setListener(this)
        // May pass null when no mode extra was supplied.
        presenter.setSearchQuery(getMode())
        presenter.attachView(view)
        presenter.start()
        presenter.checkPermissionsAndLoad()
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        restartScreen()
    }

    fun injectDependencies() {
        DaggerMediaViewerActivityMembersInjector.builder()
            .module(MediaViewerModule(this))
            .build()
            .injectMembers(this)
    }
}
