/*
 * Hosts three panes in one container: the payment methods TabPage, a ReferralCodeView for promo
 * codes and a MenuBonusView for bonuses. currentSection tracks which pane is shown, and the top
 * bar title follows it. The panes are created once in onCreate and swapped by showPayments,
 * showPromo and showBonus in answer to their listener callbacks. Back returns from the promo or
 * bonus pane to payments and leaves the screen only from payments. Adding a card opens
 * AddCardActivity, and a RESULT_OK reply from it refreshes the payments pane.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseFragmentActivity;
import ru.zenrenix.taxophone.view.view.main_menu.MenuBonusView;
import ru.zenrenix.taxophone.view.view.main_menu.ReferralCodeView;
import ru.zenrenix.taxophone.view.view.main_menu.TabPage;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import io.reactivex.disposables.Disposable;

import crewtypes.CrewTypeManager;

import analytics.Analytics;

import screens.Screens;

import topbar.BarBackgroundType;

import requirements.RequirementsManager;

public class PaymentOptionsActivity
    extends BaseFragmentActivity
    implements TabPage.Listener,
               MenuBonusView.BonusListener,
               ReferralCodeView.ReferralCodeListener {

    /**
     * Identifies the pane in screen_container; onBackPressed uses it to choose between returning
     * to payments and leaving.
     */
    private enum Section {
        PAYMENT, PROMO, BONUS
    }

    private Disposable paymentsSubscription;

    private TabPage paymentsView;
    private MenuBonusView bonusView;
    private ReferralCodeView promoView;
    private TopBarView topBar;

    /**
     * Starts at PAYMENT, matching the pane that onCreate shows first.
     */
    private Section currentSection = Section.PAYMENT;

    public static void start(Context context) {
        Intent intent = new Intent(context, PaymentOptionsActivity.class);
        context.startActivity(intent);
    }

    private void setupTopBar() {
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonVisibility(true, false);
        topBar.setBackgroundType(BarBackgroundType.WHITE);
        topBar.setBackBackgroundType(BarBackgroundType.WHITE);
        topBar.setTitleLargeStyle();
        topBar.setClickListener(this::onTopBarBack);
    }

    private void createBonusView() {
        bonusView = new MenuBonusView(this);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);
    }

    private void createPromoView() {
        promoView = new ReferralCodeView(this);
        promoView.setListener(this);
    }

    private void createPaymentsView() {
        paymentsView = new TabPage(this);
        paymentsView.setListener(this);
    }

    /**
     * topBar must be looked up before setupTopBar and showPayments use it. The three panes are
     * built here once and reused on every switch.
     */
    private void initViews() {
        topBar = findViewById(R.id.top_bar_view);
        createPaymentsView();
        createPromoView();
        createBonusView();
    }

    private void onTopBarBack(View v) {
        onBackPressed();
    }

    /**
     * Passed as the callback to FundsFillingActivity.start. paymentsView is null after onDestroy,
     * so a callback arriving then does nothing.
     */
    private void refreshPaymentsView() {
        if (paymentsView != null) {
            paymentsView.updateState();
        }
    }

    /**
     * Same update as refreshPaymentsView, passed as the callback to FamilyActivity.start.
     */
    private void refreshPaymentsAfterFamily() {
        if (paymentsView != null) {
            paymentsView.updateState();
        }
    }

    /**
     * The pane is swapped first, then the section and title are set, so the title matches the pane
     * now shown.
     */
    private void showBonus() {
        showContent(R.id.screen_container, bonusView);
        currentSection = Section.BONUS;
        setTitleRes(R.string.activity_balance_bonus_title);
    }

    private void showPromo() {
        showContent(R.id.screen_container, promoView);
        currentSection = Section.PROMO;
        setTitleRes(R.string.link_to_payment_option_promo_title);
    }

    private void logBalanceOpen() {
        Analytics.getInstance().logEvent("on_balance_open", new Bundle());
    }

    private void logScreenOpen() {
        Analytics.getInstance().trackScreen(this, Screens.PAYMENT_OPTIONS, getClass(), new Bundle());
    }

    private void setTitleRes(int titleRes) {
        topBar.setTitle(getString(titleRes));
        topBar.refresh();
    }

    @Override
    public void onCodeRequested() {
        // Не требуется
    }

    public void onPromoUpdated() {
        // Не требуется
    }

    @Override
    public void onPaymentsUpdated() {
        // Не требуется
    }

    @Override
    public void onStateChanged(boolean hasPreviousItem, boolean hasNextItem) {
        // Не требуется
    }

    @Override
    public void onCodesScrollable(boolean scrollable) {
        // Не требуется
    }

    public void onBonusUpdated() {
        // Не требуется
    }

    @Override
    public void onBalanceUpdated() {
        // Не требуется
    }

    /**
     * Starts AddCardActivity with REQUEST_UPDATE_CARDS; its reply is handled in onActivityResult.
     */
    public void onAddCardClicked() {
        AddCardActivity.start(this);
    }

    @Override
    public void onFundsFillingClicked() {
        FundsFillingActivity.start(this, this::refreshPaymentsView);
    }

    /**
     * Clears crew types, resets requirements and detaches the requirements callback; this screen
     * itself stays open.
     */
    public void onLogoutRequested() {
        CrewTypeManager.getInstance().clear();
        RequirementsManager.getInstance().reset();
        RequirementsManager.getInstance().setCallback(null);
    }

    public void onFamilyClicked() {
        FamilyActivity.start(this, this::refreshPaymentsAfterFamily);
    }

    @Override
    public void onPromoClicked() {
        showPromo();
    }

    public void onAddPromoClicked() {
        // Не требуется
    }

    public void onAddBonusClicked() {
        // Не требуется
    }

    @Override
    public void onBonusClicked() {
        showBonus();
    }

    @Override
    public void onBonusChanged() {
        // Не требуется
    }

    /**
     * The bonus choice is confirmed; back to the payment methods.
     */
    @Override
    public void onConfirm() {
        showPayments();
    }

    public void showPayments() {
        showContent(R.id.screen_container, paymentsView);
        currentSection = Section.PAYMENT;
        setTitleRes(R.string.nav_item_payments_methods);
    }

    // region Activity methods

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply to the add-card request refreshes the list. For example, leaving
        // AddCardActivity through the default back handling yields no RESULT_OK and no refresh.
        if (resultCode == RESULT_OK
                && (requestCode == AddCardActivity.REQUEST_UPDATE_CARDS)) {
            paymentsView.refresh();
        }
    }

    @Override
    public void onBackPressed() {
        // Example: on the bonus pane, back shows payments and hides the keyboard; on payments or
        // with a null section, the activity closes normally.
        if (currentSection == null
                || currentSection != Section.BONUS && currentSection != Section.PROMO) {
            super.onBackPressed();
        } else {
            showPayments();
            hideKeyboard(paymentsView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);

        // Views and top bar come first because showPayments uses both the payments pane and
        // topBar.
        initViews();
        setupTopBar();
        showPayments();

        logBalanceOpen();
    }

    @Override
    protected void onDestroy() {
        if (paymentsSubscription != null && !paymentsSubscription.isDisposed()) {
            paymentsSubscription.dispose();
            paymentsSubscription = null;
        }

        // The pane is released and the field cleared, so the refresh callbacks skip it from then
        // on.
        if (paymentsView != null) {
            paymentsView.release();
            paymentsView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        logScreenOpen();
    }

    // endregion
}
