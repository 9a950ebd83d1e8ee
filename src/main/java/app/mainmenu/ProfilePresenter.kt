/*
 * Drives the profile part of the main menu: it loads the client list, works out which number cards
 * and promotion links apply, and pushes formatted values to a MainMenuUi view. onLoadStarted
 * starts a load for an authorized user. loadClients runs on the io scheduler and returns on the
 * main thread. A non-empty result then refreshes the menu flags, the avatar and four cards from
 * currentClient. Clearing the profile goes through a confirmation dialog, then a push
 * unregistration, then a wipe of auth, client, session, image and payment state, and ends at
 * InitialActivity. All subscriptions share one CompositeDisposable, which is released in onDetach.
 */
package app.mainmenu

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.ParseException
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.accountdelete.AccountDeleteWarningDialog
import analytics.Analytics
import auth.AuthProvider
import app.clientinfo.ClientInfoRepository
import helpers.NumberFormatter
import app.language.LanguageManager
import logging.ErrorLogger
import app.payments.PaymentManager
import app.profile.ClearProfileDialog
import preferences.AppPreferences
import state.AppState
import app.sync.DataSyncManager
import base.ActionCallback
import app.garlavex.GarlaVexManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.Glide
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity
import ru.zenrenix.taxophone.ui.auth.AuthActivity
import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity
import ru.zenrenix.taxophone.view.activities.load.InitialActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.util.Locale
import javax.inject.Inject

/**
 * Dialogs and navigation to InitialActivity only act when context is an AppCompatActivity; with
 * any other context they are skipped without notice.
 */
class ProfilePresenter(private val context: Context) : MainMenuView {
    /**
     * Every injected field stays unset until initComponent runs from the init block, and reading
     * one earlier throws.
     */
    @Inject
    lateinit var authProvider: AuthProvider

    /**
     * promotionLink, read from this AppPreferences instance, decides whether the promotion link
     * shows and where it opens.
     */
    @Inject
    lateinit var promotionProvider: AppPreferences

    @Inject
    lateinit var clientProvider: ClientInfoRepository

    @Inject
    lateinit var analyticsProvider: Analytics

    @Inject
    lateinit var applicationProvider: DataSyncManager

    @Inject
    lateinit var paymentProvider: PaymentManager

    /**
     * Supplies unregisterPush and clearPushToken for the profile-clearing flow.
     */
    @Inject
    lateinit var pushProvider: AppState

    @Inject
    lateinit var garlaVexProvider: GarlaVexManager

    @Inject
    lateinit var loggingProvider: ErrorLogger

    /**
     * Read at construction and read again by unregisterPushObservable before it is used.
     */
    private var authToken: String? = null

    /**
     * After onDetach disposes this composite, any disposable added later is disposed at once, so
     * loads started afterwards never deliver results.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * attachView must run before bindTopBar, onLoadStarted or any load callback, or this lateinit
     * access throws.
     */
    private lateinit var view: MainMenuUi
    /**
     * While this stays null, a back click on the top bar has no effect.
     */
    var listener: MainMenuView.TopMenuListener? = null
        private set

    /**
     * Injection has to come first, because loadAuthToken reads the injected authProvider.
     */
    init {
        initComponent()
        loadAuthToken()
    }

    fun initComponent() {
        TaxophoneApplication.getApplication().injector.component.inject(this)
    }

    private fun loadAuthToken() {
        authToken = authProvider.token
    }

    override fun attachView(mainMenuView: MainMenuUi) {
        view = mainMenuView
    }

    override fun setTopMenuListener(listener: MainMenuView.TopMenuListener) {
        this.listener = listener
    }

    /**
     * Returns the injected analytics provider as the interface requires.
     */
    override fun getNavigator(): Analytics {
        return analyticsProvider
    }

    override fun getBottomPanel(): AuthProvider {
        return authProvider
    }

    /**
     * Has an empty body; the menu is redrawn only through updateMenu after a client load or a
     * return from the auth flow.
     */
    override fun refreshMenu() {
    }

    override fun onDetach() {
        // The guard skips a second dispose when onDetach is called again.
        if (!disposables.isDisposed()) {
            disposables.dispose()
        }
    }

    /**
     * Confirming the ClearProfileDialog starts the unregister-and-wipe flow in clearUserProfile.
     */
    override fun clearMenu() {
        val context = context
        if (context is AppCompatActivity) {
            val dialog = ClearProfileDialog().apply {
                setOnConfirmListener { clearUserProfile() }
            }
            dialog.show(
                context.supportFragmentManager,
                "CLEAR_USER_PROFILE_DIALOG_DIALOG_TAG"
            )
        }
    }

    override fun bindTopBar(
        topBarView: TopBarView,
        openMenuAction: ActionCallback?
    ) {
        view.bindTopBarMenu(topBarView, openMenuAction, createBackClickListener())
    }

    /**
     * Despite its name, this shows the account deletion warning. Confirm opens
     * AccountDeleteActivity, and cancel only dismisses the dialog.
     */
    override fun showMenu() {
        val context = context
        if (context is AppCompatActivity) {
            val dialog = AccountDeleteWarningDialog().apply {
                setListener(object : AccountDeleteWarningDialog.Listener {
                    override fun onConfirm() {
                        AccountDeleteActivity.start(this@ProfilePresenter.context)
                    }

                    override fun onCancel() {
                        dismiss()
                    }
                })
            }
            dialog.show(context.supportFragmentManager, "ACCOUNT_DELETE_WARNING_DIALOG_TAG")
        }
    }

    /**
     * The back action reports dismissal to the listener only while the user is authorized.
     */
    private fun createBackClickListener(): TopBarView.ActionClickListener {
        return TopBarView.ActionClickListener {
            if (authProvider.isAuthorized()) {
                listener?.onMenuDismissed()
            }
        }
    }

    /**
     * A current client must exist, but the check then scans the whole client list. For example, a
     * list of a null entry and a client with an active promotion gives true, because null entries
     * count as false.
     */
    private fun hasPendingPromotion(): Boolean {
        clientProvider.currentClient ?: return false

        return clientProvider.clientList.any { clientInfo ->
            clientInfo?.let { client ->
                client.isPromotionAvailable() || client.isPromotionActive()
            } ?: false
        }
    }

    private fun hasPaidClients(): Boolean {
        clientProvider.currentClient ?: return false

        return clientProvider.clientList.any { clientInfo ->
            clientInfo?.isBonusAllowed() ?: false
        }
    }

    private fun isPromotionLinkVisible(): Boolean {
        val paidClients = hasPaidClients()
        val link = promotionProvider.promotionLink ?: ""
        return paidClients && (link.isNotEmpty() && (link.startsWith("http://") || link.startsWith("https://")))
    }

    /**
     * Both flags and both click actions are computed fresh on each call, so they reflect the
     * client state at that moment.
     */
    private fun updateMenu() {
        view.showDialog(hasPendingPromotion(), isPromotionLinkVisible(), createBalanceAction(), createPromoLinkAction())
    }

    private fun hasClientLinked(): Boolean {
        val client = clientProvider.currentClient ?: return false
        return client.isBonusAllowed()
    }

    /**
     * Both conditions are needed, because a client with referrals enabled but bonuses disallowed
     * has no invites section.
     */
    private fun hasInvites(): Boolean {
        val client = clientProvider.currentClient ?: return false
        return client.isReferralEnabled() && hasClientLinked()
    }

    /**
     * Gives "0" when there is no current client or bonuses are disallowed; otherwise the bonus
     * balance goes through formatAmount.
     */
    private fun getBalanceText(): String {
        val client = clientProvider.currentClient ?: return "0"
        return if (client.isBonusAllowed()) formatAmount(client.getBonusBalance()) else "0"
    }

    private fun getInvitesCount(): String {
        val client = clientProvider.currentClient ?: return "0"
        return client.invitesCount().toString()
    }

    private fun getTripsCount(): String {
        val client = clientProvider.currentClient ?: return "0"
        return client.tripsCount().toString()
    }

    /**
     * hasInvites already requires hasClientLinked, so this is true exactly when hasInvites is
     * true.
     */
    private fun canShowFriendsBonus(): Boolean {
        return hasClientLinked() && hasInvites()
    }

    /**
     * Since hasInvites implies hasClientLinked, this reduces to hasClientLinked.
     */
    private fun canShowOrders(): Boolean {
        return hasClientLinked() || hasInvites()
    }

    private fun unregisterPushObservable(): Single<Boolean> {
        // The token is re-read from authProvider before each clear. A null or empty token skips
        // the network call and yields true, so local clearing still runs.
        loadAuthToken()
        val token = authToken
        if (token.isNullOrEmpty()) {
            return Single.just(true)
        } else {
            return pushProvider.unregisterPush(token, true)
        }
    }

    /**
     * Отписка от пушей и очистка данных профиля
     */
    private fun subscribeClearProfile() {
        // doOnSuccess runs on the main thread before onCancelResult, for any success value
        // including false. The push token is therefore cleared even when the result then shows the
        // failure toast.
        val disposable = unregisterPushObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                pushProvider.clearPushToken()
            }
            .subscribe(
                { onCancelResult(it) },
                { onCancelError(it) }
            )
        // Tracking the subscription lets onDetach cancel a clear that is still in flight.
        disposables.add(disposable)
    }

    private fun clearUserProfile() {
        subscribeClearProfile()
    }

    /**
     * On error, only logging and a toast happen, and no local data is removed.
     */
    private fun onCancelError(throwable: Throwable) {
        loggingProvider.logError(throwable)

        Toast.makeText(context, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show()
    }

    private fun onCancelResult(isSuccess: Boolean?) {
        // Only an exact true clears data; false or null falls to the toast. finish() in
        // navigateToInitial does not end this method, so payment clearing still runs after
        // navigation is started.
        if (isSuccess == true) {
            authProvider.clearToken()
            authProvider.clearUserName()
            authProvider.clearUserData()
            analyticsProvider.setAnonymousUser()

            // Отчистка клиента
            clientProvider.clearClients()

            // Отчистка приложения
            applicationProvider.clearUserSession()

            // Фото профиля
            deleteProfileImage()

            // Отправка на экран инициализации
            navigateToInitial()

            // Очистка оплаты
            paymentProvider.clearAllCards()
            paymentProvider.resetPaymentCaches()

            // The cash selection is skipped when paymentOptions is null.
            paymentProvider.paymentOptions?.selectCashPayment()
        } else {
            Toast.makeText(context, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Both the lock and the restart happen only with an activity context; otherwise the user stays
     * on the current screen with data already wiped.
     */
    private fun navigateToInitial() {
        val context = context
        if (context is AppCompatActivity) {
            garlaVexProvider.lock()
            InitialActivity.startInitialActivity(context)
            context.finish()
        }
    }

    /**
     * The getter builds a new callback on each read. The callback repeats the refresh sequence of
     * onClientsLoaded without reloading the client list.
     */
    private val ordersHistoryAction: OrdersHistoryActivity.ExitCallback
        get() = OrdersHistoryActivity.ExitCallback {
            updateMenu()
            loadProfileImage()
            showOrdersCard()
            showBonusCard()
            showInvitesCard()
            showFriendsBonusCard()
        }

    /**
     * A ParseException is logged and turned into null, which makes the promo action do nothing.
     */
    private fun parseUri(link: String): Uri? {
        return try {
            Uri.parse(link)
        } catch (e: ParseException) {
            loggingProvider.logError(e)
            null
        }
    }

    private fun createReauthAction(): () -> Unit {
        return {
            AuthActivity.launch(context, false, true, ordersHistoryAction)
        }
    }

    private fun createBalanceAction(): () -> Unit {
        return {
            BalanceDetailActivity.start(context)
        }
    }

    /**
     * The link is read at click time and only checked for emptiness here, not for the http prefix.
     * The bonus-open event is logged only when startActivity does not throw
     * ActivityNotFoundException.
     */
    private fun createPromoLinkAction(): () -> Unit {
        return {
            val link = promotionProvider.promotionLink ?: ""
            if (link.isNotEmpty()) {
                val intent = Intent("android.intent.action.VIEW")

                val uri = parseUri(link)
                if (uri != null) {
                    intent.setData(uri)

                    try {
                        context.startActivity(intent)
                        openBonusDetail()
                    } catch (ignored: ActivityNotFoundException) {
                        Toast.makeText(
                            context,
                            R.string.dialog_about_unable_to_cancel_order_title,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    private fun deleteProfileImage() {
        // The file name matches the one loadProfileImage reads, so deletion removes the avatar
        // shown later.
        val imageFile = File(context.filesDir, "profile.jpg")
        if (imageFile.exists()) {
            imageFile.delete()
        }
    }

    private fun showProfile(profileImage: Bitmap?) {
        val currentClient = clientProvider.currentClient
        // With no current client, nothing is passed to the view.
        currentClient?.let { clientInfo ->
            val clientBalanceAmount: Double = 0.0.coerceAtLeast(clientInfo.getBalance())

            val format = NumberFormatter.getFormat(clientBalanceAmount)
            val locale = LanguageManager.getInstance().currentLocale
            val fraction: String
            if (clientBalanceAmount > 0.01f) {
                fraction = String.format(locale, format, clientBalanceAmount)
            } else {
                fraction = ""
            }

            val authName = authProvider.userName

            view.showAvatar(
                profileImage,
                authName,
                fraction,
                createReauthAction()
            )
        }
    }

    /**
     * The memory cache is skipped so a replaced profile.jpg is not served from memory, and the
     * bitmap is scaled to the profile_image_size dimension and circle-cropped. On this path
     * showProfile is called only from onResourceReady, so a failed decode leaves the avatar
     * untouched.
     */
    private fun loadProfileImage() {
        val size = context.resources.getDimension(R.dimen.profile_image_size).toInt()
        val drawable = File(context.filesDir, "profile.jpg")

        if (drawable.exists()) {
            Glide.with(context)
                .asBitmap()
                .load(drawable)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(true)
                .override(size, size)
                .circleCrop()
                .into(object : CustomTarget<Bitmap>() {
                    override fun onLoadCleared(drawable: Drawable?) {
                    }

                    override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                        showProfile(bitmap)
                    }
                })
        } else {
            showProfile(null)
        }
    }

    override fun onLoadStarted() {
        loadProfileData()
    }

    private fun loadProfileData() {
        // When the user is unauthorized, no progress is shown and nothing loads.
        if (authProvider.isAuthorized()) {
            view.setCommonLoadProgress(true)
            view.setMenuVisible(true)

            val clientInfoObservable = clientProvider.loadClients()

            val disposable = clientInfoObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onClientsLoaded(it) },
                    { onLoadError(it) }
                )
            disposables.add(disposable)
        }
    }

    private fun onClientsLoaded(response: List<ClientInfo?>?) {
        // Both flags are reset before the result check. A null or empty list therefore hides the
        // progress but leaves the cards as they were.
        view.setCommonLoadProgress(false)
        view.setMenuVisible(false)

        if (!response.isNullOrEmpty()) {
            updateMenu()
            loadProfileImage()
            showOrdersCard()
            showBonusCard()
            showInvitesCard()
            showFriendsBonusCard()
        }
    }

    /**
     * Failures are logged and shown as a message, and the progress and menu flags are reset as in
     * the success path.
     */
    private fun onLoadError(throwable: Throwable) {
        view.setCommonLoadProgress(false)
        view.setMenuVisible(false)
        loggingProvider.logError(throwable)
        val message = context.getString(R.string.family_payments_data_load_failure_msg)
        view.showMessage(message)
    }

    /**
     * The value from paymentProvider serves as the format pattern for amount and is applied with
     * the default locale, unlike showProfile, which passes the app locale.
     */
    private fun formatAmount(amount: Double): String {
        var code = paymentProvider.paymentsCurrencyCode
        return String.format(code, amount)
    }

    /**
     * Универсальнй метод
     */
    private fun showNumberCard(
        visible: Boolean,
        icon: Int,
        title: Int,
        number: String,
        banner: (
            visible: Boolean,
            title: String,
            icon: Drawable,
            number: String
        ) -> Unit
    ) {
        // The title is lowercased with Locale.ROOT. The !! throws when getTintedDrawable returns
        // null for the icon.
        val openTitle = context.getString(title)

        val drawableFinish = BitmapUtils.getTintedDrawable(icon)

        banner(
            visible,
            openTitle.lowercase(Locale.ROOT),
            drawableFinish!!,
            number
        )
    }

    /**
     * Отображение бонусной баннер
     */
    private fun showBonusCard() {
        // The bonus card shows while the current client allows bonuses, with the value from
        // getBalanceText.
        val visible = hasClientLinked()

        showNumberCard(
            visible = visible,
            icon = R.drawable.ic_bonus,
            title = R.string.select_payment_options_bonus,
            number = getBalanceText(),
            banner = view::showWarningBanner
        )
    }

    /**
     * Отображение бонусной друга
     */
    private fun showFriendsBonusCard() {
        // Проверяем на наличие приглашений
        val visible = canShowFriendsBonus()

        // The amount is formatted even when the card is hidden, and getBonusBalance gives 0.0
        // without a current client.
        showNumberCard(
            visible = visible,
            icon = R.drawable.ic_bonus_friends,
            title = R.string.profile_friends_bonus_title,
            number = formatAmount(getBonusBalance()),
            banner = view::showBanner
        )
    }

    private fun getBonusBalance(): Double {
        val client = clientProvider.currentClient ?: return 0.0
        return client.friendsBonusAmount()
    }

    /**
     * Отображение приглашения
     */
    private fun showInvitesCard() {
        // Проверяем на наличие приглашений
        val visible = hasInvites()

        // The invites count goes to the status banner and is "0" without a current client.
        showNumberCard(
            visible = visible,
            icon = R.drawable.ic_users_invited,
            title = R.string.profile_invites_title,
            number = getInvitesCount(),
            banner = view::showStatusBanner
        )
    }

    /**
     * Отображение заказов
     */
    private fun showOrdersCard() {
        // Проверяем на наличие приглашений и привязанных клиентов
        val visible = canShowOrders()

        // Trip count goes to the info banner; visibility equals hasClientLinked, as canShowOrders
        // reduces to it.
        showNumberCard(
            visible = visible,
            icon = R.drawable.ic_trips,
            title = R.string.orders_list_orders_title,
            number = getTripsCount(),
            banner = view::showInfoBanner
        )
    }

    private fun openBonusDetail() {
        // Uses the Analytics singleton instead of the injected analyticsProvider and sends the
        // event with an empty Bundle.
        val navigator = Analytics.getInstance()

        val id = "on_bonus_detail_open"

        navigator.logEvent(id, Bundle())
    }
}
