/*
 * Hosts the user info screen, made of a MainMenuUi content view driven by the injected
 * MainMenuView presenter plus a top menu overlay with exit and delete account items. onCreate
 * injects dependencies before setupTopMenu, because the menu setup reads
 * presenter.bottomPanel.isAuthorized, and then wires the presenter. The presenter drives the
 * overlay through the TopMenuListener callbacks onMenuDismissed and onHideTomMenu. The menuShown
 * flag, set from their animation callbacks, decides what a back press does. Item clicks hide the
 * overlay first and run the presenter action only when the hide animation ends.
 */
package ru.zenrenix.taxophone.ui.user_info

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.mainmenu.MainMenuUi
import app.mainmenu.MainMenuView
import butterknife.BindView
import butterknife.ButterKnife
import dependencies.UserInfoModule
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import app.ui.injectors.UserInfoActivityMembersInjector
import screens.Screens
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class UserInfoActivity : BaseActivity(),
    ActionCallback,
    MainMenuView.TopMenuListener {

    companion object {
        @JvmStatic
        fun launch(context: Context?) {
            // A null context makes launch return without starting anything.
            val intent: Intent = Intent(context ?: return, UserInfoActivity::class.java)
            context?.startActivity(intent)
        }
    }

    // True while the top menu is open; back press then closes the menu instead of the screen.
    private var menuShown: Boolean = false

    lateinit var presenter: MainMenuView
    lateinit var view: MainMenuUi

    @BindView(R.id.content_container)
    lateinit var container: ViewGroup

    @BindView(R.id.standard_top_bar)
    lateinit var topBarView: TopBarView

    @BindView(R.id.top_menu_background)
    lateinit var topMenuBackground: View

    @BindView(R.id.top_menu_layout_account_exit)
    lateinit var menuUserExitTextView: TextView

    @BindView(R.id.top_menu_layout_account_delete)
    lateinit var menuUserDeleteTextView: TextView

    @BindView(R.id.top_menu_layout)
    lateinit var topMenuLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        ButterKnife.bind(this)

        initDependencies()
        setupTopMenu()
        // The cast throws ClassCastException if the injected MainMenuUi is not an Android View.
        showContent(container.id, view as View)

        // The listener is set before onLoadStarted(), so any menu callback the presenter raises while
        // starting reaches this activity.
        presenter.setTopMenuListener(this)
        presenter.attachView(view)
        presenter.bindTopBar(topBarView, this)
        presenter.onLoadStarted()
        presenter.refreshMenu()
    }

    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (menuShown) {
            // A back press with the menu open only hides it, passing no follow-up action.
            onHideTomMenu(null)
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        navigateHere()
    }

    private fun navigateHere() {
        presenter.navigator.trackScreen(this, Screens.USER_INFO, UserInfoActivity::class.java, Bundle())
    }

    override fun call() {
        onBackPressed()
    }

    fun initDependencies() {
        UserInfoActivityMembersInjector.builder()
            .setComponent(UserInfoModule(this))
            .build()
            .injectMembers(this)
    }

    private fun setupTopMenu() {
        // Both overlay parts start hidden, so the screen opens with the menu closed.
        topMenuBackground.visibility = View.GONE
        topMenuLayout.visibility = View.GONE
        menuUserExitTextView.text = getText(R.string.top_menu_layout_account_exit_text)

        // The delete label and icon are set only for a logged-in account (the server deletes the
        // account of the token), and the item is hidden otherwise.
        if (presenter.bottomPanel.isAuthorized) {
            menuUserDeleteTextView.text = getText(R.string.top_menu_layout_account_delete_text)
        }

        // A tap on the background view behind the menu closes it with no follow-up action.
        topMenuBackground.setOnClickListener(this::onBackgroundClick)

        val exitDrawable =
            BitmapUtils.getTintedDrawable(R.drawable.ic_remove_user_data, R.color.secondary_text_color)
        menuUserExitTextView.setCompoundDrawablesWithIntrinsicBounds(exitDrawable, null, null, null)

        if (presenter.bottomPanel.isAuthorized) {
            val deleteDrawable =
                BitmapUtils.getTintedDrawable(R.drawable.ic_profile_delete, R.color.favorite_heart_color)
            menuUserDeleteTextView.setCompoundDrawablesWithIntrinsicBounds(
                deleteDrawable,
                null,
                null,
                null
            )
        }

        // Both menu items get the same width.
        val exitTextViewWidth = AnimationUtils.measureWidth(menuUserExitTextView)
        val deleteTextViewWidth = AnimationUtils.measureWidth(menuUserDeleteTextView)
        // The wider of the two measured widths wins: exit at 180 px and delete at 220 px leave
        // both items 220 px wide. The delete item is measured whatever the login state.
        val totalWidth = exitTextViewWidth.coerceAtLeast(deleteTextViewWidth)

        AnimationUtils.setViewWidth(menuUserExitTextView, totalWidth)
        AnimationUtils.setViewWidth(menuUserDeleteTextView, totalWidth)
        menuUserExitTextView.setOnClickListener(this::onExitAccountClick)
        menuUserDeleteTextView.setOnClickListener(this::onDeleteAccountClick)

        // Visibility is set after the sizing, so a logged-out user sees only the exit item.
        menuUserDeleteTextView.visibility = if (presenter.bottomPanel.isAuthorized) View.VISIBLE else View.GONE
    }

    private fun onBackgroundClick(view: View) {
        onHideTomMenu(null)
    }

    private fun onExitAccountClick(view: View) {
        // presenter.clearMenu() runs only once the hide animation has finished, through
        // finishDismiss.
        onHideTomMenu { presenter.clearMenu() }
    }

    private fun onDeleteAccountClick(view: View) {
        // The check repeats here, so a tap on the delete item does nothing unless the account is
        // authorized.
        if (presenter.bottomPanel.isAuthorized) {
            onHideTomMenu { presenter.showMenu() }
        }
    }

    override fun onMenuDismissed() {
        ViewAnimations.fadeVisibilityGone(topMenuBackground, true, null)
        // This is the same fade call as in onHideTomMenu but with true; when the layout's
        // animation ends, menuShown becomes true, so the next back press hides the menu.
        ViewAnimations.fadeVisibilityGone(topMenuLayout, true, this::onMenuShown)
    }

    private fun onMenuShown() {
        menuShown = true
    }

    /**
     * Both views fade with false, but only the layout's animation callback finishes the dismissal;
     * the background's fade ends with nothing.
     */
    override fun onHideTomMenu(menuHiddenCallback: (() -> Unit)?) {
        ViewAnimations.fadeVisibilityGone(topMenuBackground, false, null)
        ViewAnimations.fadeVisibilityGone(
            topMenuLayout,
            false
        ) {
            finishDismiss(
                menuHiddenCallback
            )
        }
    }

    private fun finishDismiss(callback: (() -> Unit)?) {
        // The follow-up action runs before menuShown is cleared, so it still sees the menu as
        // open.
        callback?.invoke()
        menuShown = false;
    }
}
