/*
 * Hosts the invite-friends screen. start keeps an exit callback in the companion and launches the
 * activity with the source name as an extra. onCreate binds the layout, places the injected view
 * in the content container, attaches it to the presenter before starting it, and logs the opening
 * with the source. Leaving through back or the close image fires the stored callback once and
 * clears it, and onDestroy detaches the view from the presenter.
 */
package ru.zenrenix.taxophone.ui.sharing

import analytics.Analytics
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.sharing.SharingPresenter
import app.sharing.SharingView2
import app.ui.injectors.SharingActivityMembersInjector
import butterknife.BindView
import butterknife.ButterKnife
import dependencies.SharingModule
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity
import ru.zenrenix.taxophone.view.activities.base.BaseActivity

/**
 * Invite friends: the client's referral code, what the invitations brought and the share button.
 */
class SharingActivity : BaseActivity() {

    /**
     * Where the screen was opened from; sent with the opening event.
     */
    enum class Source {
        MENU,
        PUSH,
        ORDER_FINISH
    }

    companion object {
        /**
         * Told once when the screen is left; each start replaces it.
         */
        private var exitCallback: OrdersHistoryActivity.ExitCallback? = null

        @JvmStatic
        fun start(context: Context?, source: Source, callback: OrdersHistoryActivity.ExitCallback?) {
            // The callback is held here rather than in the intent, so the new instance reads it
            // from the companion and not from an extra.
            exitCallback = callback
            // A null context skips the launch but still leaves the callback stored. The source
            // travels as the enum name and is read back as a plain string in onCreate.
            context?.startActivity(Intent(context, SharingActivity::class.java).putExtra("source", source.name))
        }
    }

    @BindView(R.id.close_screen_img)
    lateinit var closeImageView: ImageView

    @BindView(R.id.content_container)
    lateinit var container: ViewGroup

    lateinit var presenter: SharingPresenter

    lateinit var view: SharingView2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sharing)
        // Must run before closeImageView or container are read; both are lateinit and throw if
        // read unbound.
        ButterKnife.bind(this)
        // presenter and view are lateinit and not bound by ButterKnife, and they are read right
        // below, so this call must stay ahead of those lines.
        injectDependencies()

        // The cast needs the injected SharingView2 to also be a View, as SharingView is.
        showContent(container.id, view as View)
        closeImageView.setOnClickListener { onBackPressed() }
        // Attached before start, so the presenter already has a view when it starts.
        presenter.attachView(view)
        presenter.start()

        val params = Bundle()
        // A missing extra puts a null source into the event bundle.
        params.putString("source", intent?.getStringExtra("source"))
        Analytics.getInstance().logEvent("on_sharing_open", params)
    }

    override fun onDestroy() {
        // Pairs with attachView in onCreate.
        presenter.detachView()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Cleared right after firing, so a later back press cannot call it a second time.
        exitCallback?.onExit()
        exitCallback = null
        super.onBackPressed()
    }

    fun injectDependencies() {
        SharingActivityMembersInjector.builder()
            .setComponent(SharingModule(this))
            .build()
            .injectMembers(this)
    }
}
