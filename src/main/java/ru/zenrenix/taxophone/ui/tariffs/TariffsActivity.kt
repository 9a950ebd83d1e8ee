/*
 * Shows the tariffs screen by inflating its layout, getting the presenter and the TariffsMvpView
 * from an injector, placing the view in the content container and handing control to the
 * presenter. Injection has to come first in onCreate, because presenter and view are lateinit and
 * only injectMembers sets them. The top bar's back button reaches the activity through
 * ActionCallback.call, which turns it into a normal back press.
 */
package ru.zenrenix.taxophone.ui.tariffs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.ui.injectors.TariffsActivityMembersInjector
import butterknife.BindView
import butterknife.ButterKnife
import dependencies.TariffsModule
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import app.tariffs.TariffsPresenter
import tariffs.TariffsMvpView
import screens.Screens
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class TariffsActivity : BaseActivity(), ActionCallback {

    companion object {
        @JvmStatic
        fun launch(context: Context?) {
            // A null context makes launch return without starting anything.
            val intent = Intent(context ?: return, TariffsActivity::class.java)
            context?.startActivity(intent)
        }
    }

    lateinit var presenter: TariffsPresenter
    lateinit var view: TariffsMvpView

    @BindView(R.id.content_container)
    lateinit var container: ViewGroup

    @BindView(R.id.standard_top_bar)
    lateinit var topBarView: TopBarView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        // Binding needs the layout set just above, or the @BindView fields can't be found.
        ButterKnife.bind(this)

        initDependencies()
        view.bindTopBar(topBarView, this)
        // The cast throws ClassCastException if the injected TariffsMvpView is not an Android
        // View.
        showContent(container.id, view as View)

        presenter.attachView(view)
        // The view is attached before start() and loadData(), so whatever the presenter delivers
        // has a view to reach.
        presenter.start()
        presenter.loadData()
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        navigateHere()
    }

    private fun navigateHere() {
        presenter.navigator.trackScreen(this, Screens.TARIFFS, TariffsActivity::class.java, Bundle())
    }

    override fun call() {
        onBackPressed()
    }

    fun initDependencies() {
        TariffsActivityMembersInjector.builder()
            .setComponent(TariffsModule(this))
            .build()
            .injectMembers(this)
    }
}
