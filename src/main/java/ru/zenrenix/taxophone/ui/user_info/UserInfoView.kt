/*
 * A profile screen view that inflates its layout when constructed, binds its child views by id,
 * and then waits for MainMenuUi calls to fill it in. The caller pushes all data in through the
 * show and set methods. Each of those methods either fills a part of the screen and makes it
 * visible, or clears it and sets it to GONE. Click handlers passed in are wrapped in listeners
 * that forward to small private helpers, which just run the handler. The only mutable state the
 * class keeps is the current Snackbar, which showMessage replaces and the helpers dismiss.
 */
package ru.zenrenix.taxophone.ui.user_info

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.snackbar.Snackbar
import base.ActionCallback
import topbar.BarBackgroundType
import app.mainmenu.MainMenuUi
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.ui.user_info.views.LinkToProfilePart
import ru.zenrenix.taxophone.ui.user_info.views.ProfileButton
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class UserInfoView(context: Context) : BaseView(context), MainMenuUi {

    /**
     * Driven by showStatusBanner. The four ProfileButton fields are not matched to banner methods
     * by name: showInfoBanner drives tripsProfileButton, showWarningBanner drives
     * bonusesProfileButton, and showBanner drives friendsBonusesProfileButton.
     */
    @BindView(R.id.invites)
    lateinit var inviteProfileButton: ProfileButton

    @BindView(R.id.trips)
    lateinit var tripsProfileButton: ProfileButton

    @BindView(R.id.bonuses)
    lateinit var bonusesProfileButton: ProfileButton

    @BindView(R.id.friends_bonuses)
    lateinit var friendsBonusesProfileButton: ProfileButton

    @BindView(R.id.rounded_corners_background)
    lateinit var profileClickableView: View

    @BindView(R.id.menu_header_icon)
    lateinit var profileImageView: ImageView

    @BindView(R.id.profile_edit_icon)
    lateinit var profileEditImageView: ImageView

    /**
     * Shows the client name from showAvatar and is set to GONE when that name is empty.
     */
    @BindView(R.id.menu_header_icon_need_auth)
    lateinit var clientNameTextView: TextView

    @BindView(R.id.menu_header_user_rating)
    lateinit var clientRatingTextView: TextView

    /**
     * Only setCommonLoadProgress changes this view's visibility.
     */
    @BindView(R.id.white_flap)
    lateinit var whiteFlap: View

    @BindView(R.id.root_view)
    lateinit var rootLayout: ConstraintLayout

    @BindView(R.id.detail_link)
    lateinit var balanceLink: LinkToProfilePart

    @BindView(R.id.promo_info_link)
    lateinit var bonusLink: LinkToProfilePart

    /**
     * Only setMenuVisible changes this progress bar's visibility.
     */
    @BindView(R.id.load_progress)
    lateinit var loadInProgress: ProgressBar

    /**
     * Null until showMessage runs for the first time; afterwards it holds the most recently
     * created snackbar.
     */
    private var snackbar: Snackbar? = null

    init {
        // Inflating in init means every lateinit binding is set before the caller can reach any
        // MainMenuUi method.
        inflateLayout()
    }

    private fun inflateLayout() {
        // With attachToRoot set to true, the layout becomes this view's children. ButterKnife.bind
        // must come after this step, because it looks the ids up in that hierarchy.
        LayoutInflater.from(context).inflate(
            R.layout.layout_user_info_view,
            this,
            true
        )
        ButterKnife.bind(this)
    }

    /**
     * There is no backing field, so the tinted drawable is built again each time this property is
     * read.
     */
    private val actionIcon: Drawable
        get() = BitmapUtils.getTintedDrawable(
            R.drawable.ic_profile_more,
            R.color.order_history_header_text_color,
            R.color.order_history_text_color
        )

    override fun bindTopBarMenu(
        topBarView: TopBarView,
        backClickHandler: ActionCallback?,
        actionClickHandler: TopBarView.ActionClickListener?
    ) {
        // The flags and the reset come first, and refresh runs last, after every other top bar
        // setting has been applied.
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonVisibility(true, false)
        topBarView.resetState()

        // The same WHITE type is used for both the bar background and the back button background.
        val backgroundType = BarBackgroundType.WHITE
        topBarView.setBackgroundType(backgroundType)
        topBarView.setBackBackgroundType(backgroundType)

        // The click goes through invokeCallback, so a null back handler makes the click do
        // nothing.
        topBarView.backButton.setOnClickListener { invokeCallback(backClickHandler, it) }

        val title = topBarView.resources.getString(R.string.activity_auth_title_after)
        topBarView.setTitle(title)

        val backgroundIcon = actionIcon
        // actionClickHandler is passed on as it is, and it may be null.
        topBarView.setActionButton(backgroundIcon, actionClickHandler)

        topBarView.refresh()
    }

    /**
     * Does nothing; the content changes only when the show and set methods are called.
     */
    override fun refresh() {}

    override fun showMessage(message: String) {
        // Any snackbar already on screen is dismissed first, so no more than one is visible at a
        // time.
        hideSnackBar()

        // The snackbar is anchored to rootLayout, and its action button only dismisses it.
        snackbar = Snackbar.make(
            rootLayout,
            message,
            Snackbar.LENGTH_SHORT
        ).setAction(
            R.string.app_error_dialog_btn,
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    onSnackbarActionClick(this@UserInfoView, v)
                }
            }
        )

        // The !! cannot fail here, because snackbar was assigned just above.
        snackbar!!.show()
    }

    override fun showAvatar(
        avatarBitmap: Bitmap?,
        clientName: String,
        rating: String?,
        clickHandler: () -> Unit
    ) {
        // Each call puts a new listener in place of the old one, so only the latest clickHandler
        // runs.
        profileClickableView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onProfileClick(clickHandler, view)
            }
        })

        // An empty name clears the text and collapses the view with GONE, so it takes up no layout
        // space.
        if (clientName.isNotEmpty()) {
            clientNameTextView.text = clientName
            clientNameTextView.visibility = View.VISIBLE
        } else {
            clientNameTextView.text = null
            clientNameTextView.visibility = View.GONE
        }

        // A null rating and an empty rating are handled the same way. Both hide the view and
        // remove the star drawable, so a star left over from an earlier call is not shown.
        if (rating != null && rating.isNotEmpty()) {
            clientRatingTextView.text = rating
            clientRatingTextView.visibility = View.VISIBLE

            // The star goes in the start slot, so it sits on the left in left-to-right layouts and
            // on the right in right-to-left layouts.
            val starRatingIcon = BitmapUtils.getDrawable(R.drawable.ic_small_star)
            clientRatingTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                starRatingIcon,
                null,
                null,
                null
            )
        } else {
            clientRatingTextView.text = null
            clientRatingTextView.visibility = View.GONE
            clientRatingTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        }

        // A real bitmap fills the image view with no padding. The default icon gets padding from a
        // dimen resource and CENTER_INSIDE, which never scales the icon up.
        if (avatarBitmap != null) {
            profileImageView.setPadding(0, 0, 0, 0)
            profileImageView.scaleType = ImageView.ScaleType.FIT_CENTER
            profileImageView.setImageBitmap(avatarBitmap)
        } else {
            val avatarDefaultImagePadding = resources.getDimension(R.dimen.menu_header_icon_padding).toInt()
            profileImageView.setPadding(
                avatarDefaultImagePadding,
                avatarDefaultImagePadding,
                avatarDefaultImagePadding,
                avatarDefaultImagePadding
            )
            val defaultAvatarDrawable = BitmapUtils.getDrawable(R.drawable.ic_profile_default)
            profileImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            profileImageView.setImageDrawable(defaultAvatarDrawable)
        }

        // The edit icon is shown on every call, whether or not there is an avatar.
        val drawableEdit = BitmapUtils.getDrawable(R.drawable.ic_profile_edit)
        profileEditImageView.setImageDrawable(drawableEdit)
        profileEditImageView.visibility = View.VISIBLE
    }

    /**
     * The properties are set before updateViews, so the button redraws with all three new values
     * together.
     */
    override fun showInfoBanner(showBanner: Boolean, title: String, image: Drawable, value: String) {
        if (showBanner) {
            tripsProfileButton.visibility = View.VISIBLE
            tripsProfileButton.title = title
            tripsProfileButton.image = image
            tripsProfileButton.value = value
            tripsProfileButton.updateViews()
        } else {
            tripsProfileButton.visibility = View.GONE
        }
    }

    /**
     * Follows the same fill-or-hide steps as showInfoBanner, but on bonusesProfileButton.
     */
    override fun showWarningBanner(showBanner: Boolean, title: String, image: Drawable, value: String) {
        if (showBanner) {
            bonusesProfileButton.visibility = View.VISIBLE
            bonusesProfileButton.title = title
            bonusesProfileButton.image = image
            bonusesProfileButton.value = value
            bonusesProfileButton.updateViews()
        } else {
            bonusesProfileButton.visibility = View.GONE
        }
    }

    /**
     * Follows the same fill-or-hide steps, but on inviteProfileButton.
     */
    override fun showStatusBanner(showBanner: Boolean, title: String, image: Drawable, value: String) {
        if (showBanner) {
            inviteProfileButton.visibility = View.VISIBLE
            inviteProfileButton.title = title
            inviteProfileButton.image = image
            inviteProfileButton.value = value
            inviteProfileButton.updateViews()
        } else {
            inviteProfileButton.visibility = View.GONE
        }
    }

    /**
     * Follows the same fill-or-hide steps, but on friendsBonusesProfileButton.
     */
    override fun showBanner(showBanner: Boolean, title: String, image: Drawable, value: String) {
        if (showBanner) {
            friendsBonusesProfileButton.visibility = View.VISIBLE
            friendsBonusesProfileButton.title = title
            friendsBonusesProfileButton.image = image
            friendsBonusesProfileButton.value = value
            friendsBonusesProfileButton.updateViews()
        } else {
            friendsBonusesProfileButton.visibility = View.GONE
        }
    }

    override fun showDialog(
        showBalance: Boolean,
        showBonus: Boolean,
        clickHandlerBalance: () -> Unit,
        clickHandlerBonus: () -> Unit
    ) {
        // For example, showBalance true with showBonus false shows only the balance link, and
        // clickHandlerBonus is never attached to anything.
        if (showBalance) {
            val text = resources.getString(R.string.profile_option_balance_link)
            balanceLink.text = text

            val icon = BitmapUtils.getDrawable(R.drawable.ic_profile_link)
            balanceLink.image = icon
            balanceLink.updateViews()
            balanceLink.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onBalanceClick(clickHandlerBalance, view)
                }
            })
            balanceLink.visibility = View.VISIBLE
        } else {
            // Hiding the link clears its text, redraws it and removes its listener, so a hidden
            // link keeps no stale handler from an earlier call.
            balanceLink.text = null
            balanceLink.updateViews()
            balanceLink.setOnClickListener(null)
            balanceLink.visibility = View.GONE
        }

        if (showBonus) {
            val text = resources.getString(R.string.profile_option_promo_link)
            bonusLink.text = text

            val icon = BitmapUtils.getDrawable(R.drawable.ic_bonus_conditions)
            bonusLink.image = icon
            bonusLink.updateViews()
            bonusLink.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onBonusClick(clickHandlerBonus, view)
                }
            })
            bonusLink.visibility = View.VISIBLE
        } else {
            bonusLink.text = null
            bonusLink.updateViews()
            bonusLink.setOnClickListener(null)
            bonusLink.visibility = View.GONE
        }
    }

    override fun setMenuVisible(visible: Boolean) {
        // Toggles the progress bar, not the menu content.
        loadInProgress.visibility = if (visible)
            View.VISIBLE
        else
            View.GONE
    }

    override fun setCommonLoadProgress(isVisible: Boolean) {
        // true sets the flap to VISIBLE and false sets it to GONE.
        whiteFlap.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    // region Helpers
    private fun hideSnackBar() {
        // Does nothing when no snackbar has been created or the current one is no longer shown.
        if (snackbar != null) {
            if (snackbar!!.isShown()) {
                snackbar!!.dismiss()
            }
        }
    }

    /**
     * The view argument is ignored, and a null callback is skipped.
     */
    private fun invokeCallback(callback: ActionCallback?, view: View) {
        callback?.call()
    }

    private fun onSnackbarActionClick(userInfoView: UserInfoView, view: View) {
        // The action button exists only on a snackbar that showMessage created and assigned, so
        // snackbar is non-null here.
        userInfoView.snackbar!!.dismiss()
    }

    private fun onProfileClick(clickHandler: () -> Unit, view: View) {
        clickHandler()
    }

    private fun onBonusClick(clickHandler: () -> Unit, view: View) {
        clickHandler()
    }

    private fun onBalanceClick(clickHandler: () -> Unit, view: View) {
        clickHandler()
    }
    // endregion
}
