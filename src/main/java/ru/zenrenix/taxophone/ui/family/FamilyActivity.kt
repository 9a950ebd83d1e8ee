/*
 * Hosts the family screen: an injected FamilyContract view is placed in the container and driven
 * by FamilyPresenter, which gets refresh, back, card-result and destroy events from this activity.
 * An exit callback given to start is held statically and fired once when back is not consumed.
 */
package ru.zenrenix.taxophone.ui.family

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import butterknife.BindView
import butterknife.ButterKnife

import javax.inject.Inject

import app.family.FamilyPresenter

import app.ui.injectors.ComponentProvider

import dependencies.FamilyModule

import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity

import screens.Screens

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.AddCardActivity
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class FamilyActivity : BaseActivity(), ActionCallback, FamilyPresenter.CloseCallback {

    @BindView(R.id.family_top_bar_view)
    lateinit var topBarView: TopBarView

    @BindView(R.id.activity_family_container)
    lateinit var container: ViewGroup

    @Inject
    lateinit var presenter: FamilyPresenter

    @Inject
    lateinit var view: FamilyContract

    companion object {

        /**
         * Static, so it outlives any activity instance. It is cleared when the screen exits
         * through back or is destroyed while finishing.
         */
        private var resultCallback: OrdersHistoryActivity.ExitCallback? = null

        @JvmStatic
        fun start(context: Context?, callback: OrdersHistoryActivity.ExitCallback?) {
            // Stored before launching so the new instance can reach it; with a null context it is
            // stored but nothing starts.
            resultCallback = callback
            context?.startActivity(Intent(context, FamilyActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family)
        ButterKnife.bind(this)
        // Injection follows view binding, and all later steps need the injected view and
        // presenter.
        injectDependencies()

        view.setupTopBar(topBarView, this)
        // The injected contract must be a View to be shown; the presenter is attached only after
        // that, then set up and refreshed.
        showContent(container.id, view as View)
        presenter.attachView(view)
        presenter.setListener(this)
        presenter.setupView()
        presenter.onRefresh()
    }

    override fun onResume() {
        super.onResume()
        navigateToFamilyScreen()
    }

    override fun onDestroy() {
        presenter.onDestroy()
        // A destroy for a configuration change keeps the callback for the recreated activity.
        if (isFinishing) {
            resultCallback = null
        }
        super.onDestroy()
    }

    fun injectDependencies() {
        ComponentProvider.builder().familyModule(FamilyModule(this)).build().inject(this)
    }

    private fun navigateToFamilyScreen() {
        presenter.getPaymentManagerAnalytics().trackScreen(this, Screens.FAMILY, FamilyActivity::class.java, Bundle())
    }

    override fun onBackPressed() {
        // The presenter handles back first; only when it declines is the callback fired, cleared
        // so it fires once, and the activity closed.
        if (!presenter.onBackPressed()) {
            resultCallback?.onExit()
            resultCallback = null
            super.onBackPressed()
        }
    }

    override fun call() {
        onBackPressed()
    }

    override fun openAddCard() {
        AddCardActivity.start(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are ignored; here success reports the added card and any other
        // result calls the presenter's onStart.
        if (requestCode == 421) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.onCardAdded()
            } else {
                presenter.onStart()
            }
        }
    }
}
