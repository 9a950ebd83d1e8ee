/*
 * Hosts the about screen. onCreate inflates the layout, binds the container and top bar, injects
 * the presenter and the AboutContract view, configures the top bar, and places the view in the
 * container. It then attaches the view to the presenter and calls initialize, start and refresh in
 * that order. onDestroy detaches the view, and every onResume reports the screen through the
 * presenter's router.
 */
package ru.zenrenix.taxophone.ui.about

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import injectors.ActivityInjector
import butterknife.BindView
import butterknife.ButterKnife
import dependencies.AboutModule
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import javax.inject.Inject
import screens.Screens
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import about.AboutContract
import about.AboutPresenter

class AboutActivity : BaseActivity(), ActionCallback {

    companion object Launcher {

        @JvmStatic
        fun startActivity(context: Context?) {
            // With a null context the function returns before building the intent, so no activity
            // is started.
            val intent = Intent(context ?: return, AboutActivity::class.java)
            context?.startActivity(intent)
        }
    }

    @BindView(R.id.content_container)
    lateinit var container: ViewGroup

    @BindView(R.id.standard_top_bar)
    lateinit var topBarView: TopBarView

    @Inject
    lateinit var presenter: AboutPresenter

    @Inject
    lateinit var view: AboutContract

    private fun openScreen() {
        presenter.router.trackScreen(this, Screens.about, AboutActivity::class.java, Bundle())
    }

    /**
     * AboutView's top bar click listener invokes this callback, so tapping back acts like the
     * system back action.
     */
    override fun call() {
        onBackPressed()
    }

    fun injectDependencies() {
        ActivityInjector.builder()
            .addModule(AboutModule(this))
            .build()
            .inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tariffs)

        // Binding has to come before the uses of container and topBarView below, because both are
        // lateinit fields filled by ButterKnife.
        ButterKnife.bind(this)

        injectDependencies()

        view.configureTopBar(topBarView, this);

        // The injected AboutContract is cast to View here, so an implementation that is not a View
        // throws ClassCastException.
        showContent(container.id, view as View)

        presenter.attachView(view)

        presenter.initialize()
        presenter.start()
        presenter.refresh()
    }

    override fun onDestroy() {
        // The view is detached before super.onDestroy, while the activity is still intact.
        presenter.detachView()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen calls trackScreen again.
        openScreen()
    }
}
