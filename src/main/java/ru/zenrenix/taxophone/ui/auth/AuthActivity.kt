/*
 * Runs the sign-in flow around an injected page view and presenter, which owns the steps; launch
 * extras set the start mode and whether leaving returns to the main screen. While resumed, it
 * listens for an SMS consent broadcast and forwards the returned SMS text, picked items and camera
 * photos from onActivityResult to the presenter. Back presses and the top-bar action first step
 * back inside the flow or submit the profile, and only otherwise clear state, run the exit path
 * and close.
 */
package ru.zenrenix.taxophone.ui.auth

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.auth.AuthContract
import app.auth.AuthPageView
import app.ui.injectors.AuthComponent
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import dependencies.AuthModule
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import javax.inject.Inject
import screens.Screens
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class AuthActivity : BaseActivity(), ActionCallback {
	
	@Inject
	lateinit var presenter: AuthContract
	
	@BindView(R.id.topBarView)
	lateinit var topBarView: TopBarView
	
	@BindView(R.id.container)
	lateinit var container: ViewGroup
	
	@Inject
	lateinit var view: AuthPageView
	
	/** The system's SMS User Consent: a login code's SMS asks the rider's consent, whose result comes under 848. */
	private val smsReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			// Both extras are cast safely, so a missing or differently typed value opens no
			// consent screen instead of crashing.
			val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
			val consent = intent.extras?.get(SmsRetriever.EXTRA_CONSENT_INTENT) as? Intent
			if (status?.statusCode == CommonStatusCodes.SUCCESS && consent != null) {
				startActivityForResult(consent, 848)
			}
		}
	}
	
	private var backToUserInfo: Boolean = false
	
	companion object AuthLauncher {
		/**
		 * Held in the companion object, so it outlives any one activity; each launch overwrites
		 * it, with null when no callback is passed.
		 */
		private var pendingCallback: OrdersHistoryActivity.ExitCallback? = null
		
		@JvmStatic
		fun start(context: Context?) {
			launch(context)
		}
		
		@JvmStatic
		fun startInMode(context: Context?, startMode: Boolean) {
			launch(context, startMode = startMode)
		}
		
		fun launch(
			context: Context?,
			startMode: Boolean = false,
			backToUserInfo: Boolean = false,
			callback: OrdersHistoryActivity.ExitCallback? = null
		) {
			pendingCallback = callback
			Intent(context ?: return, AuthActivity::class.java).apply {
				putExtra("start_mode", startMode)
				putExtra("backToUserInfo", backToUserInfo)
				context?.startActivity(this)
			}
		}
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_tariffs)
		ButterKnife.bind(this)
		injectDependencies()
		showContent(container.id, view as View)
		presenter.attachView(view)
		presenter.initialize()
		presenter.bindTopBar(topBarView, this)
		restoreState(intent.extras)
	}
	
	override fun onResume() {
		super.onResume()
		presenter.onResume()
		presenter.startTimers()
		navigate()
		// A null sender lets the consent flow match a message from any number.
		SmsRetriever.getClient(this).startSmsUserConsent(null)
		val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
		// The overload taking RECEIVER_EXPORTED exists from API 33; both branches accept only
		// senders holding SmsRetriever.SEND_PERMISSION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED)
		} else {
			registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null)
		}
	}
	
	override fun onPause() {
		// Pairs with the registration in onResume, so the receiver is registered only while the
		// activity is resumed.
		unregisterReceiver(smsReceiver)
		presenter.onPause()
		super.onPause()
	}
	
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		
		// Results other than RESULT_OK, such as a declined consent, are ignored for every request
		// code.
		if (resultCode == Activity.RESULT_OK) {
			when (requestCode) {
				// SMS text delivered by the SMS retriever
				848 -> {
					val sms = data?.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE")
					if (sms != null && sms.isNotEmpty()) {
						presenter.onSmsCodeReceived(sms)
					}
				}
				
				845 -> {
					data?.data?.let { presenter.onPhotoPicked(it) }
				}
				
				846 -> {
					val photo = data?.extras?.get("data")
					if (photo != null && photo is Bitmap) {
						presenter.onCameraPhotoTaken(photo)
					}
				}

				847 -> {
					// The run block executes when the let chain yields null, as with no data Uri;
					// it then tries the result's action parsed as a Uri, then the presenter's
					// pending photo Uri, and does nothing if both are null.
					data?.data?.let { presenter.onDocumentPicked(it) }
						?: run {
							val fallbackUri = data?.action?.let(Uri::parse) ?: presenter.pendingPhotoUri()
							if (fallbackUri != null) {
								presenter.onDocumentPicked(fallbackUri)
							}
						}
				}
			}
		}
	}
	
	override fun onBackPressed() {
		// The three confirmation states never leave the screen: they step back or restart the
		// flow. In INPUT_INFO a submittable profile is submitted instead; otherwise, unless
		// finishing, the presenter is marked active and the screen closes. Other states close
		// unless finishing.
		when (view.getDisplayState()) {
			AuthView.DisplayState.MAIL_CONFIRMED, AuthView.DisplayState.CHECK_MAIL, AuthView.DisplayState.CHECK_CODE -> {
				if (presenter.canGoBackStep())
					presenter?.goBackStep()
				else presenter?.returnToStart()
				return
			}
				
			AuthView.DisplayState.INPUT_INFO -> {
				if (presenter.canSubmitProfile()) {
					presenter.submitProfile()
					return
				}
				else if (!presenter.isFinishing()) {
					presenter.setActive(true)
				} else return
			}
				
			else -> {
				if (presenter.isFinishing()) return
			}
		}
		
		// Shared exit path: clears the code and step, runs clearFlow, then lets the system finish
		// the activity.
		presenter.clearCode()
		presenter.resetStep()
		clearFlow()
		super.onBackPressed()
	}
	
	override fun call() {
		// Mirrors onBackPressed but clears the code (and in INPUT_INFO resets the step) first,
		// then delegates to onBackPressed, which checks the display state again.
		when (view.getDisplayState()) {
			AuthView.DisplayState.MAIL_CONFIRMED, AuthView.DisplayState.CHECK_MAIL, AuthView.DisplayState.CHECK_CODE -> {
				if (presenter.canGoBackStep())
					presenter?.goBackStep()
				else presenter?.returnToStart()
				return
			}
				
			AuthView.DisplayState.INPUT_INFO -> {
				if (presenter.canSubmitProfile()) {
					presenter.submitProfile()
					return
				}
				else if (!presenter.isFinishing()) {
					presenter.clearCode()
					presenter.resetStep()
				} else return
			}
				
			else -> {
				if (!presenter.isFinishing()) presenter.clearCode()
				else return
			}
		}
		
		onBackPressed()
	}
	
	override fun onDestroy() {
		presenter.setActive(false)
		presenter.release()
		super.onDestroy()
	}
	
	fun injectDependencies() {
		AuthComponent
			.builder()
			.module(AuthModule(this))
			.build()
			.inject(this)
	}
	
	private fun navigate() {
		presenter.router.trackScreen(this, Screens.AUTH, AuthActivity::class.java, Bundle())
	}
	
	private fun restoreState(b: Bundle?) {
		b?.also {
			backToUserInfo = it.getBoolean("backToUserInfo")
			presenter.setStartMode(it.getBoolean("start_mode"))
		}
	}
	
	private fun clearFlow() {
		// Unless opened with backToUserInfo, the main screen is started as the only screen; the
		// pending callback is invoked and cleared when onExit returns non-null.
		if (!backToUserInfo) MainActivity.startAsOnlyScreen(this)
		pendingCallback?.onExit()?.also { pendingCallback = null }
	}
}
