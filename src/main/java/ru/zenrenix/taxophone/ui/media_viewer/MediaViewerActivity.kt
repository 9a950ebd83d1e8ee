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
            // The callback lives in the companion, so it outlives the activity instance. Each
            // start replaces the previous one, and only one is kept at a time.
            closeCallback = callback
            val intent = Intent(context, MediaViewerActivity::class.java)
            intent.putExtra("mode", mode)
            context?.startActivity(intent)
        }
    }

    @BindView
    lateinit var container: ViewGroup

    @BindView
    lateinit var topBarView: TopBarView

    @Inject
    lateinit var presenter: MediaViewerPresenter

    @Inject
    lateinit var view: MediaViewerUi

    private fun getMode(): String? {
        // Returns null when the activity was launched without extras.
        val extras = intent?.extras ?: return null
        return extras.getString("mode")
    }

    private fun restartScreen() {
        presenter.getNavigator().onScreenResumed(this, Screens.MEDIA_VIEWER, MediaViewerActivity::class.java, Bundle())
    }

    private fun handleBack() {
        when {
            // In single-image mode, back always leaves the screen. Otherwise an open image closes
            // first, then a selection clears, and each of these consumes the press.
            presenter.isSingleImageMode() -> closeCallback?.onExit()
            presenter.isSingleImageShown() -> {
                presenter.closeSingleImage()
                return
            }
            presenter.hasSelection() -> {
                presenter.clearSelection()
                return
            }
            else -> closeCallback?.onExit()
        }
        // Cleared before finishing so the callback fires at most once.
        closeCallback = null
        super.onBackPressed()
    }

    override fun close() {
        closeCallback?.onExit()
        closeCallback = null
        finish()
    }

    override fun requestActivity() {
        presenter.onActivityProvided(this)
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

    override fun onBackPressed() {
        // The hardware back skips the selection step that the top bar back performs.
        if (!presenter.isSingleImageShown() || presenter.isSingleImageMode()) {
            closeCallback?.onExit()
            closeCallback = null
            super.onBackPressed()
        } else {
            presenter.closeSingleImage()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        ButterKnife.bind(this)
        // Must follow bind and precede any use of the lateinit presenter and view.
        injectDependencies()

        view.setupTopBar(topBarView, this, presenter.getActionClickListener())

        // The injected MediaViewerUi must also be a View, or this cast throws.
        addScreenView(container.id, view as View)
        presenter.attachScreen(this)
        // The mode is set before start and loadMedia run. It is null when no extra was passed.
        presenter.setMode(getMode())
        presenter.attachView(view)
        presenter.start()
        presenter.loadMedia()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, passing an empty Bundle each time.
        restartScreen()
    }

    fun injectDependencies() {
        DaggerMediaViewerActivityMembersInjector.builder()
            .module(MediaViewerModule(this))
            .build()
            .injectMembers(this)
    }
}
