/*
 * Shows the balance details screen in one of three launch types read from an integer extra.
 * Creation binds views, injects, sets up the top bar, mounts the view and gives the presenter its
 * launch type before attaching the view and calling its onResume once; the activity's own onResume
 * only reports the screen to analytics. Cashless and bonus launches make back navigation reopen
 * the main screen as the only screen.
 */
package ru.zenrenix.taxophone.ui.balance_detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.balancedetail.BalanceDetailView2
import app.ui.injectors.BalanceDetailComponent
import butterknife.BindView
import butterknife.ButterKnife
import dependencies.BalanceDetailModule
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import javax.inject.Inject
import screens.Screens
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailContract.LaunchType
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class BalanceDetailActivity : BaseActivity(), ActionCallback {
	
	@Inject
	lateinit var presenter: BalanceDetailContract
	
	@BindView(R.id.container)
	lateinit var container: ViewGroup
	
	@BindView(R.id.topBarView)
	lateinit var topBarView: TopBarView
	
	@Inject
	lateinit var view: BalanceDetailView2
	
	companion object BalanceDetailLauncher {
		@JvmStatic
		fun start(context: Context?, launchType: Int = 0) {
			Intent(context ?: return, BalanceDetailActivity::class.java).apply {
				putExtra("launch_type", launchType)
				context?.startActivity(this)
			}
		}
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_user_info)
		ButterKnife.bind(this)
		injectDependencies()
		view.setupTopBar(topBarView, this)
		showContent(container.id, view as View)
		presenter.setLaunchType(extractLaunchType())
		presenter.attachView(view)
		view.initViews()
		presenter.onResume()
		trackOpen()
	}
	
	override fun onDestroy() {
		presenter.onDestroy()
		super.onDestroy()
	}
	
	override fun onResume() {
		super.onResume()
		navigate()
	}
	
	override fun onBackPressed() {
		// For example, start(context, 2) yields BONUS, so back starts MainActivity as the only
		// screen before this one finishes.
		if (presenter.getLaunchType() == LaunchType.CASHLESS || presenter.getLaunchType() == LaunchType.BONUS) MainActivity.startAsOnlyScreen(
			this
		)
		super.onBackPressed()
	}
	
	fun injectDependencies() {
		BalanceDetailComponent
			.builder()
			.module(BalanceDetailModule(this))
			.build()
			.inject(this)
	}
	
	private fun extractLaunchType(): LaunchType =
		intent?.extras
			?.getInt("launch_type")
			?.let { value ->
				when (value) {
					0 -> LaunchType.USUAL
					1 -> LaunchType.CASHLESS
					2 -> LaunchType.BONUS
					else -> null
				}
			} ?: LaunchType.USUAL
	
	private fun navigate() {
		presenter.getAnalytics().trackScreen(this, Screens.BALANCE_DETAIL, BalanceDetailActivity::class.java, Bundle())
	}
	
	private fun trackOpen() {
		// Logged once per creation, while navigate tracks the screen on every resume.
		presenter.getAnalytics().logEvent("on_balance_detail_open", Bundle())
	}
	
	override fun call() {
		onBackPressed()
	}
}
