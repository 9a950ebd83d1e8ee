/*
 * Opens the feedback screen, wires the injected presenter and view to the layout, and detaches the
 * presenter when the activity is destroyed. onCreate binds the layout fields first, then injects,
 * then sets up the top bar, shows the view in the container and starts the presenter. The top
 * bar's back action comes back through call.
 */
package ru.zenrenix.taxophone.ui.feedbacks

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.feedbacks.FeedbacksPresenter
import app.feedbacks.FeedbacksView2
import app.ui.injectors.FeedbacksActivityMembersInjector
import base.ActionCallback
import butterknife.BindView
import butterknife.ButterKnife
import dependencies.FeedbacksModule
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * Contact the taxi company: call it (or write to it) from the drawer's feedback item.
 */
class FeedbacksActivity : BaseActivity(), ActionCallback {

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            // A null context starts nothing.
            context?.startActivity(Intent(context, FeedbacksActivity::class.java))
        }
    }

    @BindView(R.id.standard_top_bar)
    lateinit var topBarView: TopBarView

    @BindView(R.id.content_container)
    lateinit var container: ViewGroup

    lateinit var presenter: FeedbacksPresenter

    lateinit var view: FeedbacksView2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedbacks)
        // Must run before the top bar and container are read below, since they are lateinit and
        // would throw if unset.
        ButterKnife.bind(this)
        // Fills presenter and view; both are read below.
        injectDependencies()

        view.setupTopBar(topBarView, this)
        showContent(container.id, view as View)
        // Attaching before start gives the presenter its view by the time start runs.
        presenter.attachView(view)
        presenter.start()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun call() {
        onBackPressed()
    }

    fun injectDependencies() {
        FeedbacksActivityMembersInjector.builder()
            .setComponent(FeedbacksModule(this))
            .build()
            .injectMembers(this)
    }
}
