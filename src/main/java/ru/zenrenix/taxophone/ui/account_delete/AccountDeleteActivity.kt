/*
 * Hosts the account-deletion screen: it inflates the layout, binds views, builds its injection
 * component, mounts the injected page view into the container and gives the presenter this
 * activity as listener, the view and the top bar. The presenter then drives the screen through the
 * listener callbacks for progress, keyboard and closing, and the activity reports the screen to
 * analytics on each resume.
 */
package ru.zenrenix.taxophone.ui.account_delete

import account.delete.AccountDeleteContract
import account.delete.AccountDeleteView2
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import butterknife.BindView
import butterknife.ButterKnife
import dependencies.AccountDeleteModule
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import app.ui.injectors.AppComponent
import javax.inject.Inject
import screens.Screens
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class AccountDeleteActivity : BaseActivity(), ActionCallback, AccountDeleteContract.AccountDeleteListener {
	
	@Inject
	lateinit var presenter: AccountDeleteContract
	
	@BindView(R.id.container)
	lateinit var container: ViewGroup
	
	@BindView(R.id.topBarView)
	lateinit var topBarView: TopBarView
	
	@BindView(R.id.whiteFlap)
	lateinit var whiteFlap: View
	
	@BindView(R.id.loadInProgress)
	lateinit var loadInProgress: ProgressBar
	
	@Inject
	lateinit var view: AccountDeleteView2
	
	companion object AccountDeleteLauncher {
		fun start(context: Context?) {
			// A null context makes the function return without launching anything.
			val intent = Intent(context ?: return, AccountDeleteActivity::class.java)
			context?.startActivity(intent)
		}
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_account_delete)
		// Views are bound and dependencies injected before use, because container, view and
		// presenter are lateinit and reading them earlier throws.
		ButterKnife.bind(this)
		injectDependencies()
		showContent(container.id, view as View)
		presenter.setListener(this)
		presenter.setView(view)
		presenter.setupTopBar(topBarView, this)
		presenter.onScreenShown()
	}
	
	override fun onShowKeyboard(view: View) {
		// The keyboard is shown 500 ms later, posted to the main looper, rather than at once.
		Handler(Looper.getMainLooper()).postDelayed({ showKeyboard(view) }, 500)
	}
	
	override fun onHideKeyboard(view: View) {
		hideKeyboard(view)
	}
	
	override fun onResume() {
		super.onResume()
		navigate()
	}
	
	override fun onStop() {
		// Hides the keyboard from the page's edit field before the activity stops.
		onHideKeyboard(view.getEditView())
		super.onStop()
	}
	
	override fun onDestroy() {
		presenter.onDestroy()
		super.onDestroy()
	}
	
	fun injectDependencies() {
		AppComponent
			.builder()
			.module(AccountDeleteModule(this))
			.build()
			.inject(this)
	}
	
	private fun navigate() {
		presenter.getAnalytics().trackScreen(this, Screens.ACCOUNT_DELETE, AccountDeleteActivity::class.java, Bundle())
	}
	
	override fun call() {
		// The top bar's action goes through the normal back handling.
		onBackPressed()
	}
	
	override fun closeScreen() {
		finish()
	}
	
	override fun showProgress(value: Boolean, showFlap: Boolean) {
		// Spinner and white overlay are toggled independently, and GONE also takes them out of the
		// layout.
		loadInProgress.visibility = if (value) View.VISIBLE else View.GONE
		whiteFlap.visibility = if (showFlap) View.VISIBLE else View.GONE
	}
}
