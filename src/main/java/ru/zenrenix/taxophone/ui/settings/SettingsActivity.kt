/*
 * Hosts the settings screen: it inflates a shared layout, injects a SettingsScreen view and a
 * SettingsPresenter, places the view into the container, and forwards lifecycle events to the
 * presenter. onCreate must bind views and inject before anything touches the lateinit fields. A
 * background load of group info refreshes the settings once it succeeds. Back presses from the
 * system and from the top bar's back button both go through onBackPressed, which closes an open
 * popup first.
 */
package ru.zenrenix.taxophone.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import butterknife.BindView
import butterknife.ButterKnife
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import dependencies.SettingsModule
import app.ui.injectors.SettingsActivityMembersInjector
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import screens.Screens
import app.settings.SettingsPresenter
import presentation.SettingsScreen
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import app.garlavex.GarlaVexManager

class SettingsActivity : BaseActivity(), ActionCallback {

    companion object Starter{

        @JvmStatic
        fun start(context: Context?) {
            // A null context returns before any Intent is built, so the call does nothing.
            val starter = Intent(context ?: return, SettingsActivity::class.java)
            context?.startActivity(starter)
        }
    }

    @BindView(R.id.container)
    lateinit var container:ViewGroup

    @BindView(R.id.top_bar_view)
    lateinit var topBarView: TopBarView

    @Inject
    lateinit var view: SettingsScreen

    @Inject
    lateinit var presenter:SettingsPresenter

    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tariffs)
        ButterKnife.bind(this)

        // Must run before the next lines, which read the injected lateinit view and presenter;
        // reading them earlier throws UninitializedPropertyAccessException.
        injectDependencies()

        // Passing this as the ActionCallback makes the top bar's back button reach call().
        view.setupTopBar(topBarView,this)

        // The cast requires the injected SettingsScreen to be an Android View, or it throws
        // ClassCastException.
        showContent(container.id, view as View)

        subscribeToSettings()
        presenter.attachView(view)
        presenter.start()
    }

    override fun onPause() {
        presenter.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // Stops a pending group-info load from calling back into a destroyed activity.
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        presenter.updateSettings()
        presenter.resume()
        // Runs on every resume, so the navigator records this screen again each time the user
        // returns to it.
        navigateToSelf()
    }

    override fun onBackPressed() {
        if (presenter.getPopupManager().isShowing()) {
            presenter.getPopupManager().hide()
        } else {
            super.onBackPressed()
        }
    }

    override fun call() {
        onBackPressed()
    }

    private fun navigateToSelf() = presenter.getNavigator().trackScreen(this, Screens.SETTINGS, SettingsActivity::class.java, Bundle())

    private fun subscribeToSettings() {
        // Loads on the io scheduler and delivers results on the main thread, because both
        // callbacks touch the presenter.
        disposable = GarlaVexManager.getInstance()
                .loadGroupInfo(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({onSettingsComplete(this@SettingsActivity) }
                ) { throwable -> onSettingsError(this@SettingsActivity, throwable) }
    }

    private fun onSettingsComplete(activity: SettingsActivity) {
        // Ends the subscription after the first successful callback, then has the presenter reload
        // settings with the new group info.
        activity.disposable?.dispose()
        activity.presenter.updateSettings()
    }

    private fun onSettingsError(activity: SettingsActivity, throwable: Throwable) {
        activity.presenter.getErrorHandler().handle(throwable)
    }

    fun injectDependencies() {
        SettingsActivityMembersInjector.builder()
            .setComponent(SettingsModule(this))
            .build()
            .injectMembers(this)
    }
}
