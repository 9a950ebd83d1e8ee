/*
 * Builds the side navigation drawer shared by activities that extend this class, wrapping each
 * screen's own layout in a common frame with a logo button that opens the drawer. initLayout sets
 * the content view first, then finds the drawer and navigation views, binds the header and the
 * menu items, and finally starts a background news load. Each time the drawer settles, a drawer
 * listener rebuilds the header and recomputes which items are shown or enabled, using the current
 * client, login state, active order, payment settings and news counts. A tap on a menu item closes
 * the drawer at once and opens the target screen after a short delay on the main thread.
 * Subclasses adjust behaviour through setMenuMode, the menuEnabled flag and the overridable hooks
 * for drawer events, family changes and the orders history callback.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.drawerlayout.widget.DrawerLayout;

import analytics.Analytics;

import auth.AuthProvider;

import cache.CacheManager;

import app.clientinfo.ClientInfoRepository;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import companies.TaxiCompany;

import app.formatting.CompanyFormatter;

import dialogs.ClearCacheDialog;

import helpers.NumberFormatter;

import java.io.File;
import java.util.List;

import app.language.LanguageManager;

import logging.ErrorLogger;

import news.NewsManager;

import app.order.OrderManager;

import app.payments.PaymentManager;

import preferences.AppPreferences;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.ui.about.AboutActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.BundlesHistoryActivity;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

import app.garlavex.GarlaVexManager;

public class MenuActivity extends BaseMenuActivity
{
    /**
     * Unread-news badge beside the news item; its text, visibility and shape are set by
     * updateNewsCounter.
     */
    private TextView               newsCounter;
    protected DrawerLayout         drawerLayout;
    protected ConstraintLayout     taxiCompanyLogo;
    /**
     * When false, taps on the logo button are ignored and the drawer is not opened from it; the
     * drawer's own swipe is governed separately by lock mode.
     */
    protected boolean              menuEnabled = true;
    private TextView               needAuthView;
    private View                   lockProfileView;
    /**
     * Holds the news load started in subscribeNews so onDestroy can dispose it if it is still
     * running.
     */
    private Disposable                 loadSubscription;
    private NavigationView         navigationView;
    /**
     * Null until setMenuMode is called; with null, updateMenuVisibility leaves the header's
     * enabled state as setupHeaderClick left it, which is enabled.
     */
    private MenuMode               menuMode;
    /**
     * Kept so setupDrawerListener can remove the previous listener before adding a new one when
     * setupDrawer runs again.
     */
    private DrawerLayout.DrawerListener drawerListener;

    /**
     * Looked up through the activity rather than the header view; tapping it opens the profile or
     * the login screen.
     */
    private View                   menuHeaderClickable;

    // Пункты меню
    private TextView               ordersHistoryItem;
    private TextView               bundlesHistoryItem;
    private TextView               paymentMethodsItem;
    private TextView               paymentSubtitleItem;
    private TextView               familyItem;
    private TextView               favoriteAddressesItem;
    private TextView               myCodeItem;
    private TextView               aboutCompanyItem;
    private TextView               aboutCompanyNameItem;
    private TextView               tariffsItem;
    private TextView               newsItem;
    private View                   newsContainer;
    private TextView               feedbackItem;
    private TextView               settingsItem;
    private TextView               aboutItem;

    /**
     * Loads news for the selected group on the IO scheduler and delivers on the main thread; the
     * list itself is discarded, and errors go to ErrorLogger instead of crashing the stream.
     */
    private void subscribeNews()
    {
        final String groupKey = GarlaVexManager.getInstance().getGroupId();

        loadSubscription = NewsManager.getInstance().loadNews(groupKey)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(MenuActivity::onCrewsLoaded, ErrorLogger.getInstance()::logError);
    }

    /**
     * Static so the method reference holds no reference to the activity.
     */
    private static void onCrewsLoaded(List news)
            throws Exception
    {
        // The loaded list is not used here.
    }

    /**
     * Selects how the header behaves: in SELECT_CREW_ACTIVITY the header is always disabled, in
     * MAIN_ACTIVITY it is enabled only while no orders exist.
     */
    public enum MenuMode
    {
        MAIN_ACTIVITY,
        SELECT_CREW_ACTIVITY
    }

    /**
     * Takes effect the next time updateMenuVisibility runs, which is when the drawer next settles.
     */
    protected void setMenuMode(MenuMode menuMode)
    {
        this.menuMode = menuMode;
    }

    /**
     * False when there is no current client; the same check is repeated at click time, so a stale
     * visible item cannot open the family screen.
     */
    protected boolean canUseFamily()
    {
        ClientInfo ci = ClientInfoRepository.getInstance().getCurrentClient();

        return ci != null && ci.isFamilyAllowed();
    }

    /**
     * False when there is no current client; used both for the item's visibility and as a guard
     * before opening the screen.
     */
    protected boolean canUseBundlesHistory()
    {
        final ClientInfo ci = ClientInfoRepository.getInstance().getCurrentClient();

        return ci != null && ci.isBundlesHistoryAvailable();
    }

    /**
     * Clears the cached data for the given group and then restarts the process, so nothing in
     * memory keeps the old data.
     */
    private void clearCacheAndRestart(String groupKey)
    {
        CacheManager.getInstance().clearCache(groupKey);
        restartApp();
    }

    /**
     * Keeps the drawer closed and blocks the swipe gesture; requires initLayout to have run, since
     * drawerLayout is dereferenced here without a check.
     */
    @Keep
    public void lockDrawerMenu()
    {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Restores normal swipe and open behaviour; the same precondition on drawerLayout applies.
     */
    @Keep
    public void unlockDrawerMenu()
    {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * True when a group is selected and at least one of its formatted name or address is
     * non-empty; for example, an empty name with a non-empty address still returns true. Controls
     * the feedback item.
     */
    private boolean hasCompanyInfo()
    {
        TaxiCompany currentCompany = GarlaVexManager.getInstance().getSelectedGroup();
        String currentCompanyName = CompanyFormatter.getInstance().getCompanyName(currentCompany);

        // Without a selected group there is no company to describe, so the feedback item stays
        // hidden.
        if (GarlaVexManager.getInstance().getSelectedGroup() == null)
        {
            return false;
        }

        String companyAddress = CompanyFormatter.getInstance().getCompanyAddress(currentCompany);

        if (!TextUtils.isEmpty(currentCompanyName) || !TextUtils.isEmpty(companyAddress))
        {
            return true;
        }

        return false;
    }

    /**
     * Hook for subclasses; openDrawer calls it before opening, and the drawer listener calls it
     * again once the drawer is fully open.
     */
    protected void onDrawerOpened()
    {
        // empty
    }

    /**
     * Hook for subclasses, called from the drawer listener when the drawer finishes closing.
     */
    protected void onDrawerClosed()
    {
        // empty
    }

    /**
     * True when there is no current client. With a client, it is true only if the client has
     * neither bonus access nor full access and the payment restriction is either off or bypassed;
     * for example, no bonus, no full access and the restriction enabled but not bypassed gives
     * false.
     */
    protected boolean isAccessRestricted()
    {
        ClientInfo ci = ClientInfoRepository.getInstance().getCurrentClient();
        PaymentManager pm = PaymentManager.getInstance();

        return ci == null ||
                (!ci.isBonusAvailable() && !ci.hasFullAccess() && (!pm.isRestrictionEnabled() || pm.isRestrictionBypassed()));
    }

    /**
     * The dialog's confirm action captures the group key read at long-press time, so the cache
     * cleared is the one for the group selected then.
     */
    private void showClearCacheDialog(String groupKey)
    {
        ClearCacheDialog clearCacheDialog = new ClearCacheDialog();
        clearCacheDialog.setOnConfirmListener(() -> clearCacheAndRestart(groupKey));
        clearCacheDialog.show(getSupportFragmentManager(), "CLEAR_CACHE_DIALOG_DIALOG_TAG");
    }

    /**
     * Relaunches the app's launcher activity in a fresh task and then ends the process with status
     * 0. If the package manager or the launch intent is missing, nothing happens and the app keeps
     * running.
     */
    protected void restartApp()
    {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        if (packageManager != null)
        {
            Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
            if (intent != null)
            {
                // makeRestartActivityTask clears the existing task, so the relaunched activity
                // starts with no old screens behind it.
                startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
                Runtime.getRuntime().exit(0);
            }
        }
    }

    /**
     * Shows the logged-in user's name in the header; when not logged in, the view is left as it
     * is, and setupNavigationHeader shows the anonymous label instead.
     */
    private void updateUserName()
    {
        if (AuthProvider.getInstance().isAuthorized())
        {
            String userName;
            userName = AuthProvider.getInstance().getUserName();

            needAuthView.setText(userName);
        }
    }

    /**
     * Recomputes visibility and enabled state of each menu item from current client, login, order,
     * payment and news state. It reads fields filled by bindMenuItems, so it does nothing useful
     * until setupNavigationHeader has bound them; the navigationView check skips all work before
     * setupDrawer.
     */
    private void updateMenuVisibility()
    {
        if (navigationView != null)
        {
            final boolean isUserAuth = AuthProvider.getInstance().isAuthorized();
            final boolean isUserInfo = ClientInfoRepository.getInstance().hasCurrentClient();
            final ClientInfo ci = ClientInfoRepository.getInstance().getCurrentClient();
            final boolean isPersonalBonusAvailable = ci != null && ci.isReferralEnabled();
            final boolean bonusUsageAllowed = AppPreferences.getInstance().isBonusUsageAllowed();
            final boolean isOrderInProgress = OrderManager.getInstance().isOrderInProgress();

            // During an active order a lock overlay covers the profile area, and settings and
            // payment methods are disabled.
            lockProfileView.setVisibility(isOrderInProgress ? View.VISIBLE : View.GONE);
            settingsItem.setEnabled(!isOrderInProgress);
            ordersHistoryItem.setVisibility(isUserAuth ? View.VISIBLE : View.GONE);
            favoriteAddressesItem.setVisibility(isUserAuth ? View.VISIBLE : View.GONE);
            bundlesHistoryItem.setVisibility(canUseBundlesHistory() ? View.VISIBLE : View.GONE);

            TaxiCompany taxiCompany = GarlaVexManager.getInstance().getSelectedGroup();
            // The tariffs item appears only when the formatted tariffs text for the selected group
            // is non-empty.
            String companyName = CompanyFormatter.getInstance().getTariffsInfo(taxiCompany);
            tariffsItem.setVisibility(!TextUtils.isEmpty(companyName) ? View.VISIBLE : View.GONE);

            NewsManager newsManager = NewsManager.getInstance();
            // News is offered only to logged-in users when the news feature is available;
            // otherwise both the item and its badge are hidden.
            if (isUserAuth && newsManager.isAvailable())
            {
                newsItem.setVisibility(View.VISIBLE);
                // The label reflects what content exists: both news and actions, news only, or
                // actions only. With neither, the previous label is kept.
                if (newsManager.hasActions() && newsManager.hasNews())
                {
                    newsItem.setText(R.string.nav_item_news);
                }
                else if (newsManager.hasNews() && !newsManager.hasActions())
                {
                    newsItem.setText(R.string.push_provider_channel_name_news);
                }
                else if (!newsManager.hasNews() && newsManager.hasActions())
                {
                    newsItem.setText(R.string.actions_tab_title);
                }

                updateNewsCounter();
            }
            else
            {
                newsItem.setVisibility(View.GONE);
                newsCounter.setVisibility(View.GONE);
            }

            // Family needs all three: the client may use it, access is not restricted, and payment
            // is enabled for the client.
            familyItem.setVisibility(canUseFamily() && !isAccessRestricted() && isPaymentEnabled() ? View.VISIBLE : View.GONE);

            // Both visibilities are set from the balance flag here; when the balance is enabled,
            // the block below then sets the subtitle from the subtitle preference.
            paymentMethodsItem.setVisibility(hasBalanceEnabled() ? View.VISIBLE : View.GONE);
            paymentSubtitleItem.setVisibility(hasBalanceEnabled() ? View.VISIBLE : View.GONE);

            if (hasBalanceEnabled())
            {
                paymentMethodsItem.setEnabled(!isOrderInProgress);

                // With a subtitle below it, the payment item gets a small top and medium bottom
                // padding; without one, it gets equal normal padding, and the parent is asked to
                // lay out again to take up the freed space.
                if (AppPreferences.getInstance().isPaymentSubtitleEnabled())
                {
                    paymentSubtitleItem.setVisibility(View.VISIBLE);
                    paymentMethodsItem.setPadding(paymentMethodsItem.getPaddingLeft(), (int)getResources().getDimension(R.dimen.small_margin), paymentMethodsItem.getPaddingRight(), (int)getResources().getDimension(R.dimen.medium_margin));
                    setMenuIcon(paymentMethodsItem, R.drawable.icon_balance);
                }
                else
                {
                    paymentSubtitleItem.setVisibility(View.GONE);
                    paymentMethodsItem.setPadding(paymentMethodsItem.getPaddingLeft(), (int)getResources().getDimension(R.dimen.normal_margin), paymentMethodsItem.getPaddingRight(), (int)getResources().getDimension(R.dimen.normal_margin));
                    setMenuIconWithAlpha(paymentMethodsItem, R.drawable.icon_balance, 255);
                    paymentMethodsItem.getParent().requestLayout();
                }
            }

            // The invite item needs the referral feature on the client, a current client, and the
            // bonus-usage preference all to be true.
            boolean isMyCodeVisible = isPersonalBonusAvailable && isUserInfo && bonusUsageAllowed;
            myCodeItem.setVisibility(isMyCodeVisible ? View.VISIBLE : View.GONE);

            if (menuMode == MenuMode.SELECT_CREW_ACTIVITY)
            {
                menuHeaderClickable.setEnabled(false);
            }
            else if (menuMode == MenuMode.MAIN_ACTIVITY)
            {
                menuHeaderClickable.setEnabled(!OrderManager.getInstance().hasOrders());
            }

            // Evaluated on every settle, so choosing or clearing a company group shows or hides
            // the feedback item the next time the drawer moves.
            feedbackItem.setVisibility(hasCompanyInfo() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the bonus balance only when a client exists and the bonus is both visible and
     * available; a negative balance hides the view instead of showing a negative number.
     */
    private void updateUserBonus(View headerView)
    {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        TextView userBonusTextView = headerView.findViewById(R.id.menu_header_user_bonus);

        if (clientInfo != null && clientInfo.isBonusVisible() && clientInfo.isBonusAvailable())
        {
            double bonus = clientInfo.getBonusBalance();
            if (bonus >= 0)
            {
                // Uses the decimal format supplied by PaymentManager, so the number of decimals
                // matches the payment screens.
                userBonusTextView.setText(String.format(PaymentManager.getInstance().getFloatFormat(), bonus));
                userBonusTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                userBonusTextView.setVisibility(View.GONE);
            }
        }
        else
        {
            userBonusTextView.setVisibility(View.GONE);
        }
    }

    private void setupProfileEditIcon(View headerView)
    {
        ImageView profileEditIcon = headerView.findViewById(R.id.profile_edit_icon);
        Drawable profileEditDrawable = BitmapUtils.getDrawable(R.drawable.ic_profile_edit);
        profileEditIcon.setImageDrawable(profileEditDrawable);
    }

    /**
     * Shows the rating only for a logged-in user with a client whose rating exceeds 0.01; a rating
     * of 0 or 0.005 hides the view and clears its text.
     */
    private void updateUserRating(View headerView)
    {
        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        final TextView rating = headerView.findViewById(R.id.menu_header_user_rating);

        if (clientInfo != null && AuthProvider.getInstance().isAuthorized() && clientInfo.getRating() > 0.01f)
        {
            // Math.max guards the formatting against negative input; with the 0.01 check above,
            // the rating is already positive here.
            double normalizedRating = Math.max(0, clientInfo.getRating());

            // The format pattern is chosen from the value itself and then applied with the current
            // app locale, so the decimal separator follows the selected language.
            String ratingString = NumberFormatter.getRatingPattern(normalizedRating);

            rating.setText(String.format(LanguageManager.getInstance().getCurrentLocale(), ratingString, normalizedRating));
            rating.setVisibility(View.VISIBLE);
        }
        else
        {
            rating.setText(null);
            rating.setVisibility(View.GONE);
        }

        // The star icon is set on every call, including when the rating is hidden, so it is in
        // place as soon as a rating appears.
        Drawable starDrawable = BitmapUtils.getDrawable(R.drawable.ic_star);

        rating.setCompoundDrawablesRelativeWithIntrinsicBounds(starDrawable, null, null, null);
    }

    /**
     * Returns null when no group is selected; setText(null) then shows an empty company name.
     */
    private String getCompanyName()
    {
        TaxiCompany currentCompany = GarlaVexManager.getInstance().getSelectedGroup();
        return currentCompany != null ? currentCompany.getName() :
                null;
    }

    /**
     * Balance features need a current client first; only then is the global balance flag from
     * PaymentManager consulted.
     */
    private boolean hasBalanceEnabled()
    {
        if (!ClientInfoRepository.getInstance().hasCurrentClient())
        {
            return false;
        }

        final PaymentManager pm = PaymentManager.getInstance();
        return pm.isBalanceEnabled();
    }

    protected boolean isPaymentEnabled()
    {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        return clientInfo != null && clientInfo.isPaymentEnabled();
    }

    private void bindHeaderViews(View headerView)
    {
        needAuthView = (TextView) headerView.findViewById(R.id.menu_header_icon_need_auth);
        lockProfileView = headerView.findViewById(R.id.lock_profile);
    }

    /**
     * Shows the saved photo from the app's internal files directory when it exists, otherwise a
     * padded default icon. Both branches reset padding and scale type, since the same view may
     * switch between the two states on later rebuilds.
     */
    private void loadProfilePhoto(View headerView)
    {
        int iconSize = (int)getResources().getDimension(R.dimen.extra_large_margin);
        final ImageView userProfileImageView = (ImageView) headerView.findViewById(R.id.menu_header_icon);

        final File imageFile = new File(getFilesDir(), "profile.jpg");
        if (imageFile.exists())
        {
            // Убираем padding который был установлен для иконки по умолчанию
            userProfileImageView.setPadding(0, 0, 0, 0);
            userProfileImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // The photo is decoded as a bitmap, resized to a square of the extra-large margin size
            // and circle-cropped. Skipping the memory cache makes each rebuild read from disk, so
            // a photo replaced under the same file name is picked up.
            Glide.with(MenuActivity.this)
                .asBitmap()
                .load(imageFile)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(true)
                .override(iconSize, iconSize)
                .circleCrop()
                .into(new CustomTarget<Bitmap>()
                    {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                        {
                            userProfileImageView.setImageBitmap(resource);
                        }

                        // Nothing is done on clear, so the last bitmap stays on the view.
                        @Override
                        public void onLoadCleared(Drawable placeholder)
                        {
                        }
                    });
        }
        else
        {
            final int menuHeaderIconPadding = (int)getResources().getDimension(R.dimen.menu_header_icon_padding);
            // Установка padding для иконки по умолчанию
            userProfileImageView.setPadding(
                menuHeaderIconPadding, menuHeaderIconPadding, menuHeaderIconPadding, menuHeaderIconPadding);
            Drawable icon = BitmapUtils.getDrawable(R.drawable.ic_profile_default);
            userProfileImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            userProfileImageView.setImageDrawable(icon);
        }
    }

    /**
     * Attaches icons, labels and click handlers to each bound item; each is checked for null so a
     * layout without a given item is tolerated. The payment icon is not set here, because
     * updateMenuVisibility chooses it together with the padding.
     */
    private void setupMenuItems()
    {
        if (navigationView != null)
        {
            // A listener on the menu root makes taps outside any item go through onMenuItemClick,
            // which only closes the drawer for unknown ids.
            navigationView.findViewById(R.id.menu_root).setOnClickListener(this::onMenuItemClick);
        }

        if (ordersHistoryItem != null)
        {
            setMenuIconWithAlpha(ordersHistoryItem, R.drawable.icon_history_menu, 255);
            ordersHistoryItem.setText(R.string.activity_orders_history_title_list_view);
            ordersHistoryItem.setOnClickListener(this::onMenuItemClick);
        }

        if (bundlesHistoryItem != null)
        {
            setMenuIconWithAlpha(bundlesHistoryItem, R.drawable.icon_history_menu, 255);
            bundlesHistoryItem.setText(R.string.bundles_history_menu_title);
            bundlesHistoryItem.setOnClickListener(this::onMenuItemClick);
        }

        if (paymentMethodsItem != null)
        {
            paymentSubtitleItem.setText(R.string.menu_payment_item_subtitle);
            paymentMethodsItem.setText(R.string.nav_item_payments_methods);
            paymentMethodsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (familyItem != null)
        {
            setMenuIconWithAlpha(familyItem, R.drawable.ic_family, 255);
            familyItem.setText(R.string.nav_item_favorites_family_msg);
            familyItem.setOnClickListener(this::onMenuItemClick);
        }

        if (favoriteAddressesItem != null)
        {
            setMenuIconWithAlpha(favoriteAddressesItem, R.drawable.icon_favorites, 255);
            favoriteAddressesItem.setText(R.string.menu_item_favorite_addresses);
            favoriteAddressesItem.setOnClickListener(this::onMenuItemClick);
        }

        if (myCodeItem != null)
        {
            setMenuIconWithAlpha(myCodeItem, R.drawable.icon_referral_code_menu_item, 255);
            myCodeItem.setText(R.string.menu_bottom_invite_friends);
            myCodeItem.setOnClickListener(this::onMenuItemClick);
        }

        if (aboutCompanyItem != null)
        {
            setMenuIcon(aboutCompanyItem, R.drawable.icon_comany_menu_item);
            aboutCompanyItem.setText(R.string.nav_item_about_company);
            aboutCompanyNameItem.setText(getCompanyName());
            aboutCompanyItem.setOnClickListener(this::onMenuItemClick);
        }

        if (tariffsItem != null)
        {
            setMenuIconWithAlpha(tariffsItem, R.drawable.icon_tariffs, 255);
            tariffsItem.setText(R.string.menu_item_tariffs);
            tariffsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (newsItem != null)
        {
            setMenuIconWithAlpha(newsItem, R.drawable.icon_news_menu, 255);
            // The click is on the container, not the text, so the badge area also opens news; the
            // label itself is set later in updateMenuVisibility.
            newsContainer.setOnClickListener(this::onMenuItemClick);
        }

        if (feedbackItem != null)
        {
            // Feedback and settings icons are drawn at alpha 150 out of 255, dimmer than the other
            // items.
            setMenuIconWithAlpha(feedbackItem, R.drawable.ic_feedback, 150);
            feedbackItem.setText(R.string.nav_item_feedback);
            feedbackItem.setOnClickListener(this::onMenuItemClick);
        }

        if (settingsItem != null)
        {
            setMenuIconWithAlpha(settingsItem, R.drawable.ic_settings, 150);
            settingsItem.setText(R.string.nav_item_settings);
            settingsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (aboutItem != null)
        {
            setMenuIconWithAlpha(aboutItem, R.drawable.icon_about, 255);
            aboutItem.setText(R.string.activity_about_company_title);
            aboutItem.setOnClickListener(this::onMenuItemClick);
            // A long press on the about item is the only way to reach the cache-clearing dialog.
            aboutItem.setOnLongClickListener(this::onCleanCacheLongClick);
        }
    }

    /**
     * Sets the shared frame layout and inflates the subclass's content into its container; this
     * must run before setupDrawer, since the drawer views are looked up in this content view.
     */
    private void setupHeaderLayout(int contentLayoutId)
    {
        setContentView(R.layout.activity_menu);

        LinearLayout contentContainer = findViewById(R.id.content_container);
        View inflatedContent = getLayoutInflater().inflate(contentLayoutId, contentContainer);

        View taxiCompanyLogoClickable = inflatedContent.findViewById(R.id.taxi_company_logo_clickable);
        taxiCompanyLogo = inflatedContent.findViewById(R.id.taxi_company_logo);

        // Looks up a drawable named icon_menu by name at runtime; getIdentifier returns 0 when the
        // app has none, which selects the tinted standard icon below.
        int logoResId = getResources().getIdentifier("icon_menu", "drawable", getPackageName());
        ImageView logoImage = inflatedContent.findViewById(R.id.taxi_company_logo_image);

        if (logoResId != 0)
        {
            // A custom logo replaces the default look, so the button background is removed along
            // with the icon padding.
            taxiCompanyLogoClickable.setBackgroundResource(0);
            int iconSize = (int)getResources().getDimension(R.dimen.extra_extra_large_margin);
            // Убираем padding который был установлен для иконки по умолчанию
            logoImage.setPadding(0, 0, 0, 0);

            Glide.with(this)
                .load(logoResId)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .override(iconSize, iconSize)
                .into(logoImage);
        }
        else
        {
            int padding = (int) getResources().getDimension(R.dimen.smallest_margin);
            // Установка padding для иконки по умолчанию
            logoImage.setPadding(padding, padding, padding, padding);

            int whiteColorIconId = R.drawable.icon_menu_standard;
            int activityHeaderColor = R.color.map_buttons_color;

            Drawable icon = BitmapUtils.getTintedDrawable(whiteColorIconId, activityHeaderColor);
            logoImage.setImageDrawable(icon);
        }

        // The logo button opens the drawer through onHeaderClick, which respects menuEnabled.
        taxiCompanyLogoClickable.setOnClickListener(this::onHeaderClick);
    }

    private void showAnonymousUser()
    {
        needAuthView.setText(R.string.menu_top_item_user_anon);
        needAuthView.setVisibility(View.VISIBLE);
    }

    /**
     * Always enables the header first; updateMenuVisibility may disable it afterwards, depending
     * on menuMode.
     */
    private void setupHeaderClick()
    {
        if (menuHeaderClickable != null)
        {
            menuHeaderClickable.setEnabled(true);
            menuHeaderClickable.setOnClickListener(this::onMenuItemClick);
        }
    }

    /**
     * Rebuilds the drawer header and rebinds the menu items. It runs only if the default profile
     * drawable loads, a navigation view exists and that view has a header at index 0; otherwise no
     * header or item field is updated.
     */
    private void setupNavigationHeader()
    {
        Drawable icon = BitmapUtils.getDrawable(R.drawable.ic_profile_default);
        if (icon != null)
        {
            NavigationView navigationView = this.navigationView;
            if (navigationView != null)
            {
                View headerView = navigationView.getHeaderView(0);
                if (headerView != null)
                {
                    menuHeaderClickable = findViewById(R.id.menu_header_clickable);
                    bindHeaderViews(headerView);
                    // Binding the items here means setupMenuItems and updateMenuVisibility always
                    // see views from the current navigation view.
                    bindMenuItems();
                    loadProfilePhoto(headerView);
                    setupProfileEditIcon(headerView);
                    updateUserRating(headerView);
                    updateUserBonus(headerView);
                    if (AuthProvider.getInstance().isAuthorized())
                    {
                        updateUserName();
                    }
                    else
                    {
                        showAnonymousUser();
                    }
                    setupHeaderClick();
                }
            }
        }
    }

    /**
     * Refreshes every item field from the navigation view; any id missing from the layout leaves
     * that field null.
     */
    private void bindMenuItems()
    {
        ordersHistoryItem = navigationView.findViewById(R.id.nav_item_orders_history);
        bundlesHistoryItem = navigationView.findViewById(R.id.nav_item_bundles_history);
        paymentMethodsItem = (TextView) navigationView.findViewById(R.id.nav_item_payment_methods);
        paymentSubtitleItem = (TextView) navigationView.findViewById(R.id.nav_item_payment_methods_subtitle);
        familyItem = (TextView) navigationView.findViewById(R.id.nav_item_favorites_family);
        favoriteAddressesItem = (TextView) navigationView.findViewById(R.id.nav_item_favorites_addresses);
        myCodeItem = (TextView) navigationView.findViewById(R.id.nav_item_my_code);
        aboutCompanyItem = (TextView) navigationView.findViewById(R.id.nav_item_about_company);
        aboutCompanyNameItem = (TextView) navigationView.findViewById(R.id.nav_item_about_company_name);
        tariffsItem = (TextView) navigationView.findViewById(R.id.nav_item_tariffs);
        newsItem = (TextView) navigationView.findViewById(R.id.nav_item_news);
        newsContainer = navigationView.findViewById(R.id.news_container);
        feedbackItem = (TextView) navigationView.findViewById(R.id.nav_item_feedback);
        settingsItem = (TextView) navigationView.findViewById(R.id.nav_item_settings);
        aboutItem = (TextView) navigationView.findViewById(R.id.nav_item_about);
        newsCounter = (TextView) navigationView.findViewById(R.id.news_counter);
    }

    /**
     * Hides the vertical scrollbar of the menu list; this relies on the list being the navigation
     * view's first child.
     */
    private void disableNavigationScroll()
    {
        if (navigationView != null)
        {
            NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
            if (navigationMenuView != null)
            {
                navigationMenuView.setVerticalScrollBarEnabled(false);
            }
        }
    }

    /**
     * Installs a single drawer listener. Removing the old one first matters because setupDrawer
     * runs again on each new intent, and without the removal every callback would fire once per
     * added listener.
     */
    private void setupDrawerListener()
    {
        if (drawerLayout != null)
        {
            if (drawerListener != null)
            {
                drawerLayout.removeDrawerListener(drawerListener);
            }
            drawerListener = new DrawerLayout.DrawerListener()
               {
                   @Override
                   public void onDrawerSlide(View drawerView, float slideOffset)
                   {
                       // Пока тут пусто, можешь не реагировать
                   }

                   @Override
                   public void onDrawerOpened(View drawerView)
                   {
                       MenuActivity.this.onDrawerOpened();
                   }

                   @Override
                   public void onDrawerClosed(View drawerView)
                   {
                       MenuActivity.this.onDrawerClosed();
                   }

                   @Override
                   public void onDrawerStateChanged(int newState)
                   {
                       // SETTLING is reached when the drawer starts animating to open or closed,
                       // so the header and the items are refreshed before the drawer is fully
                       // shown.
                       if (newState == DrawerLayout.STATE_SETTLING)
                       {
                           setupNavigationHeader();
                           updateMenuVisibility();
                       }
                   }
               };
            drawerLayout.addDrawerListener(drawerListener);
        }
    }

    /**
     * Finds the drawer and the navigation view and prepares them; the listener is installed even
     * before the navigation view is found, because it only refers to fields read later.
     */
    private void setupDrawer()
    {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null)
        {
            // A 65% black scrim darkens the content behind the open drawer, and zero elevation
            // removes the drawer shadow.
            drawerLayout.setScrimColor(getResources().getColor(R.color.black65));
            drawerLayout.setDrawerElevation(0);
        }
        setupDrawerListener();
        navigationView = findViewById(R.id.nav_view);

        if (navigationView != null)
        {
            disableNavigationScroll();
            setupNavigationHeader();
            setupMenuItems();
        }
    }

    /**
     * Shows the unread count for the selected group: 0 hides the badge, 1 to 99 shows the number,
     * 100 or more shows "99+". For example, 42 shows "42" and 250 shows "99+". A negative count
     * matches no branch and leaves visibility as it was.
     */
    private void updateNewsCounter()
    {
        final boolean isUserAuth = AuthProvider.getInstance().isAuthorized();
        if (!isUserAuth)
        {
            newsCounter.setVisibility(View.GONE);
            return;
        }

        final String groupKey = GarlaVexManager.getInstance().getGroupId();

        final long newsCounterValue = NewsManager.getInstance().getUnreadCount(groupKey);
        if (newsCounterValue == 0)
        {
            newsCounter.setVisibility(View.GONE);
        }
        else if (newsCounterValue > 0 && newsCounterValue < 100)
        {
            newsCounter.setVisibility(View.VISIBLE);
            newsCounter.setText(String.valueOf(newsCounterValue));
        }
        else if (newsCounterValue >= 100)
        {
            newsCounter.setVisibility(View.VISIBLE);
            newsCounter.setText("99+");
        }

        // The badge's shape is changed only when its parent is a ConstraintLayout. A count above 2
        // gets a 2:1 ratio and 0 to 2 keep 1:1; for example, 3 widens the badge and 2 leaves it
        // square.
        if (newsCounter.getParent() instanceof  ConstraintLayout)
        {
            ConstraintSet set = new ConstraintSet();
            set.clone((ConstraintLayout) newsCounter.getParent());
            if (newsCounterValue > 2)
            {
                set.setDimensionRatio(newsCounter.getId(), "2:1");
            }
            else
            {
                set.setDimensionRatio(newsCounter.getId(), "1:1");
            }
            set.applyTo((ConstraintLayout) newsCounter.getParent());
        }
    }

    /**
     * Sets a tinted icon at the start of the text. setBounds takes left, top, right and bottom
     * edges, so with a 24 px size, 4 px margin and 2 px top margin the icon spans 20 px wide and
     * 28 px tall (from 2 to 30), because the bottom edge is 1.25 times the size.
     */
    private void setMenuIcon(final TextView textView, int drawableId)
    {
        int iconSize = (int) getResources().getDimension(R.dimen.menu_item_size);
        int iconMargin = (int) getResources().getDimension(R.dimen.menu_item_icon_margin);
        int iconMarginTop = (int) getResources().getDimension(R.dimen.smallest_margin);

        if (textView != null)
        {
            int textColorId = R.color.order_history_header_text_color;
            Drawable icon = BitmapUtils.getTintedDrawable(drawableId, textColorId);
            if (icon != null)
            {
                // Устанавливаем границы с маргинами
                icon.setBounds(iconMargin, iconMarginTop, iconSize, (int)(iconSize * 1.25));
                textView.setCompoundDrawables(icon, null, null, null);
            }
        }
    }

    /**
     * Same as setMenuIcon but tinted with the icon colour and drawn square: with a 24 px size and
     * a 4 px margin the bounds run from 4 to 24 on both axes, a 20 by 20 icon. The alpha is
     * applied only below 255, so 255 keeps the drawable's own opacity.
     */
    private void setMenuIconWithAlpha(final TextView textView, int drawableId, int alpha)
    {
        int iconSize = (int) getResources().getDimension(R.dimen.menu_item_size);
        int iconMargin = (int) getResources().getDimension(R.dimen.menu_item_icon_margin);

        if (drawableId > 0 && textView != null)
        {
            int textColorId = R.color.order_history_header_icon_color;
            Drawable icon = BitmapUtils.getTintedDrawable(drawableId, textColorId);
            if (icon != null)
            {
                if (alpha < 255)
                {
                    icon.setAlpha(alpha);
                }
                // Устанавливаем границы с маргинами
                icon.setBounds(iconMargin, iconMargin, iconSize, iconSize);
                textView.setCompoundDrawables(icon, null, null, null);
            }
        }
    }

    /**
     * Calls the subclass hook before the drawer animates; the listener calls it again once the
     * drawer is fully open.
     */
    private void openDrawer()
    {
        onDrawerOpened();

        if (drawerLayout != null)
        {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    private void onHeaderClick(View view)
    {
        if (menuEnabled)
        {
            openDrawer();
        }
    }

    /**
     * Returns true in every case so the long press is consumed and no normal click follows. The
     * dialog appears only when the selected group id is non-empty and the is_cleanable boolean
     * resource is true.
     */
    private boolean onCleanCacheLongClick(View view)
    {
        final String groupKey = GarlaVexManager.getInstance().getGroupId();
        if (groupKey != null &&
            !groupKey.isEmpty() &&
            getResources().getBoolean(R.bool.is_cleanable))
        {
            showClearCacheDialog(groupKey);
        }

        return true;
    }

    /**
     * Each action is posted to the main looper with a 150 ms delay, while closeDrawer below runs
     * at once, so the drawer starts closing before the next screen is launched. Some events are
     * logged immediately, before the delay.
     */
    private void onMenuItemClick(View view)
    {
        if (view != null)
        {
            Handler handler;

            switch (view.getId())
            {
                case R.id.nav_item_orders_history:
                    logOrdersHistoryOpened();
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::openOrdersHistory, 150L);
                    break;

                case R.id.nav_item_bundles_history:
                    // Bundles history and family repeat their availability checks here, so a tap
                    // on a stale item opens nothing but still closes the drawer.
                    if (canUseBundlesHistory())
                    {
                        handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(this::openBundlesHistory, 150L);
                    }
                    break;

                case R.id.menu_header_clickable:
                    // Logs the profile event at once for logged-in users; the delayed call then
                    // chooses between the profile and the login screen.
                    openProfile();
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::openProfileOrAuth, 150L);
                    break;

                case R.id.nav_item_favorites_addresses:
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::openFavoriteAddresses, 150L);
                    break;

                case R.id.nav_item_my_code:
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::openSharing, 150L);
                    break;

                case R.id.nav_item_about_company:
                    logCompaniesOpened();
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::openTaxiCompany, 150L);
                    break;

                case R.id.nav_item_tariffs:
                    logTariffsOpened();
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::openTariffs, 150L);
                    break;

                case R.id.news_container:
                    // The news container can receive taps while the news item is hidden, so the
                    // item's visibility decides whether news opens.
                    if (newsItem.getVisibility() == View.VISIBLE)
                    {
                        logNewsOpened();
                        handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(this::openNews, 150L);
                    }
                    break;

                case R.id.nav_item_feedback:
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::openFeedbacks, 150L);
                    break;

                case R.id.nav_item_settings:
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::openSettings, 150L);
                    break;

                case R.id.nav_item_about:
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::openAbout, 150L);
                    break;

                case R.id.nav_item_favorites_family:
                    if (canUseFamily() && !isAccessRestricted())
                    {
                        handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(this::openFamily, 150L);
                    }
                    break;

                case R.id.nav_item_payment_methods:
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::openPaymentOptions, 150L);
                    break;

                default:
                    break;

            }

            // Runs for every tap, including unknown ids from the menu root, so any tap inside the
            // menu closes the drawer.
            closeDrawer();

        }
    }

    /**
     * Called back by the family screen; empty here, for subclasses to override.
     */
    protected void onFamilyChanged()
    {
    }

    protected void closeDrawer()
    {
        if (drawerLayout != null)
        {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Passes onFamilyChanged as the callback, so a subclass override runs when the family screen
     * reports a change.
     */
    private void openFamily()
    {
        FamilyActivity.start(this, this::onFamilyChanged);
        logFamilyOpened();
    }

    private void openPaymentOptions()
    {
        Analytics.getInstance().logPaymentOptionsClick();
        logPaymentOptionsOpened();
        PaymentOptionsActivity.start(this);
    }

    private void openAbout()
    {
        AboutActivity.startActivity(this);
    }

    private void openSettings()
    {
        SettingsActivity.start(this);
    }

    private void openTariffs()
    {
        Analytics.getInstance().logTariffsClick();
        TariffsActivity.launch(this);
    }

    private void openNews()
    {
        Analytics.getInstance().logNewsClick();
        NewsActivity.start(this, true, -1, -1, false);
    }

    /**
     * With a selected group the company screen opens; without one, the company selection screen
     * opens for the default city.
     */
    private void openTaxiCompany()
    {
        Analytics.getInstance().logCompanyClick();

        if (GarlaVexManager.getInstance().getSelectedGroup() != null)
        {
            TaxiCompanyActivity.start(this);
        }
        else
        {
            SelectVtmActivity.startWithDefaultCity(this);
        }
    }

    /**
     * Only logs; navigation is done separately by openProfileOrAuth after the click delay.
     */
    private void openProfile()
    {
        if (AuthProvider.getInstance().isAuthorized())
        {
            Analytics.getInstance().logEvent("on_menu_open_profile", new Bundle());
        }
    }

    /**
     * Default callback handed to the orders history screen does nothing; subclasses override it to
     * react when that screen exits.
     */
    protected OrdersHistoryActivity.ExitCallback getOrdersHistoryCallback()
    {
        return () -> { /* do nothing by default */ };
    }

    private void openOrdersHistory()
    {
        Analytics.getInstance().logMenuItemClick();
        OrdersHistoryActivity.start(this, false, getOrdersHistoryCallback());
    }

    private void openBundlesHistory()
    {
        BundlesHistoryActivity.start(this);
    }

    private void openFavoriteAddresses()
    {
        Analytics.getInstance().logFavoriteAddressesClick();
        // Opened for a result, so the result arrives in this activity's result handling.
        FavoriteAddressActivity.startForResult(this);
    }

    private void openSharing()
    {
        Analytics.getInstance().logSharingClick();
        SharingActivity.start(this, SharingActivity.Source.MENU, null);
    }

    private void openFeedbacks()
    {
        FeedbacksActivity.start(this);
    }

    /**
     * Anonymous users are sent to the login screen, logged-in users to their profile.
     */
    private void openProfileOrAuth()
    {
        Analytics.getInstance().logMenuItemClick();
        if (!AuthProvider.getInstance().isAuthorized())
        {
            AuthActivity.start(this);
        }
        else
        {
            UserInfoActivity.launch(this);
        }
    }

    /**
     * Each log method below sends one named analytics event with an empty Bundle.
     */
    private void logTariffsOpened()
    {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_menu_tariffs", bundle);
    }

    private void logPaymentOptionsOpened() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_payment_options_opened_from_menu", bundle);
    }

    private void logNewsOpened()
    {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_menu_news", bundle);
    }

   private void logCompaniesOpened()
    {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_menu_companies_list", bundle);
    }

    private void logOrdersHistoryOpened()
    {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_menu_orders_history", bundle);
    }

    private void logFamilyOpened()
    {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_menu_family_open", bundle);
    }

    /**
     * Entry point for subclasses: sets the frame and content layout, then the drawer, then starts
     * the news load. Drawer methods such as lockDrawerMenu rely on this having run, since
     * drawerLayout stays null until then.
     */
    protected void initLayout(int contentLayoutRes)
    {
        setupHeaderLayout(contentLayoutRes);
        setupDrawer();
        subscribeNews();
    }

    @Override
    protected void onDestroy()
    {
        // Stops the news load if it is still running, so no result is delivered to a destroyed
        // activity.
        if (loadSubscription != null && !loadSubscription.isDisposed())
        {
            loadSubscription.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Re-runs the drawer setup on a new intent, which finds the views again and rebinds the
        // header, items and listener; the news load is not restarted here.
        super.onNewIntent(intent);
        setupDrawer();
    }
}
