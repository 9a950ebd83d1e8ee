/*
 * Collects bank card details and adds the card through PaymentManager, or shows a web page for
 * card authorization, then closes with RESULT_OK once a card is added. onCreate picks the path
 * from PaymentManager's mode. In webform mode it checks an empty CardForGate and opens web
 * authorization. In application mode it shows AddCardFragment, whose callbacks fill the four card
 * fields. Submitting checks the card on the io scheduler and handles the reply on the main thread;
 * a CardForGate reply leads to web authorization or a ConfirmDialog, whose code is sent through
 * addCard. Every subscription goes into one CompositeDisposable that onDestroy disposes.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import dialogs.ConfirmDialog;

import app.payments.PaymentManager;

import app.fragments.AddCardFragment;
import app.fragments.WebFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import logging.ErrorLogger;
import topbar.BarBackgroundType;

import analytics.Analytics;

import screens.Screens;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.GateCard;
import ru.zenrenix.taxophone.view.activities.base.BaseFragmentActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class AddCardActivity extends BaseFragmentActivity implements WebFragment.WebCallback, AddCardFragment.AddCardListener, ConfirmDialog.ConfirmListener {
    private static final String DIALOG_TAG_CARD_AUTH = "CARD_AUTH_DIALOG_TAG";
    /**
     * Package-visible so PaymentOptionsActivity can match this request code in onActivityResult
     * and refresh its payment list when this screen returns RESULT_OK.
     */
    static final int REQUEST_UPDATE_CARDS = 421;

    private WebFragment webAuthFragment;
    private AddCardFragment cardFormFragment;
    private FooterButtonView payButton;

    private String cardNumber;
    private String cardExpiry;
    private String cardCvc;
    private String cardHolder;

    /**
     * The card last sent to checkCard. A CardForGate reply replaces it, confirmCard sends this
     * same object to addCard with the code, and onBackPressed reads its web-authorization flag. It
     * stays null until a card is submitted or loaded.
     */
    private CardForGate currentCard;

    private final CompositeDisposable disposables = new CompositeDisposable();

    private void hideProgress() {
        findViewById(R.id.add_card_progress).setVisibility(View.GONE);
    }

    /**
     * A BankCard reply means the card is already added, so the screen closes with success. A
     * CardForGate reply carries the next authorization step. Web authorization is checked before
     * app authorization, so a card that needs both goes to the web page.
     */
    private void onPaymentResult(GateCard result) throws Exception {
        if (result instanceof BankCard) {
            finishWithSuccess();
        } else if (result instanceof CardForGate) {
            currentCard = (CardForGate) result;

            if (currentCard.requiresWebAuthorization()) {
                showWebAuthorization(currentCard);
            } else if (currentCard.requiresAppAuthorization()) {
                showAppAuthDialog();
            }
        }
    }

    /**
     * setInProgress(true) re-enables the form fields and takes the button out of its progress
     * state, so the user can correct the data and submit again. Unlike a load or add failure, this
     * error leaves the screen open.
     */
    private void onPaymentError(Throwable e) throws Exception {
        ErrorLogger.getInstance().logError(e);

        setInProgress(true);
        Toast.makeText(this, R.string.activity_add_card_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Only reached from loadSavedCard in webform mode; a reply that is not a CardForGate is
     * ignored. The selected card name set here is set again with the same value inside
     * showWebAuthorization.
     */
    private void onCardLoaded(PaymentManager paymentManager, GateCard result) throws Exception {
        if (!(result instanceof CardForGate)) {
            return;
        }

        CardForGate cardForGate = (CardForGate) result;
        paymentManager.setSelectedCardName(cardForGate.getAuthorizationPath());
        showWebAuthorization(cardForGate);
    }

    private void onCardLoadError(Throwable e) throws Exception {
        ErrorLogger.getInstance().logError(e);
        showErrorAndFinish();
    }

    private void onPayClicked(View v) {
        submitCard();
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void onPaymentSuccess(BankCard result) throws Exception {
        finishWithSuccess();
    }

    private void onPaymentFailure(Throwable e) throws Exception {
        ErrorLogger.getInstance().logError(e);

        showErrorAndFinish();
    }

    private void trackScreenOpen() {
        Analytics.getInstance().trackScreen(this, Screens.ADD_CARD, getClass(), new Bundle());
    }

    private void showCardForm() {
        hideProgress();
        payButton.setVisibility(View.VISIBLE);

        // Created once and reused, so the listener is attached only on the first call and the
        // fragment keeps its entered values between switches.
        if (cardFormFragment == null) {
            cardFormFragment = new AddCardFragment();
            cardFormFragment.setListener(this);
        }

        replaceFragment(R.id.add_card_container, cardFormFragment, false);
    }

    private void showWebAuthorization(CardForGate card) {
        PaymentManager.getInstance().setSelectedCardName(card.getAuthorizationPath());
        payButton.setVisibility(View.GONE);

        if (webAuthFragment == null) {
            webAuthFragment = new WebFragment();
            webAuthFragment.setCallback(this);
        }
        // The fragment is replaced only when canCommit() allows it; otherwise the selected name is
        // still stored and the pay button hidden, but the web page is not shown.
        if (canCommit()) {
            replaceFragment(R.id.add_card_container, webAuthFragment, false);
        }
    }

    private void showErrorAndFinish() {
        Toast.makeText(this, R.string.activity_add_card_error, Toast.LENGTH_LONG).show();
        finish();
    }

    private void showAppAuthDialog() {
        // Re-enables the form before the dialog opens. The activity is the dialog's listener, so
        // the entered code arrives in onConfirmationCode.
        setInProgress(true);

        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), DIALOG_TAG_CARD_AUTH);
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, AddCardActivity.class);
        activity.startActivityForResult(intent, REQUEST_UPDATE_CARDS);
    }

    private void updatePayButtonText() {
        if (payButton != null) {
            payButton.setText(R.string.fragment_add_card_button_text);
        }
    }

    /**
     * The two mode checks are independent: if both report true, the saved-card request starts and
     * the card form is shown as well.
     */
    private void restoreCardState() {
        if (PaymentManager.getInstance().isWebformMode()) {
            loadSavedCard();
        }

        if (PaymentManager.getInstance().isApplicationMode()) {
            showCardForm();
        }
    }

    private void submitCard() {
        // All four values come only from AddCardFragment callbacks; if any one is null or empty, a
        // warning is shown and nothing is sent.
        if (TextUtils.isEmpty(cardNumber) || TextUtils.isEmpty(cardExpiry) || TextUtils.isEmpty(cardCvc) || TextUtils.isEmpty(cardHolder)) {
            Toast.makeText(this, R.string.activity_add_card_need_to_fill_warning, Toast.LENGTH_LONG).show();
            return;
        }

        // false disables the form fields and puts the pay button into its progress state while the
        // request runs.
        setInProgress(false);

        currentCard = new CardForGate(cardNumber, cardHolder, cardExpiry, cardCvc);

        Disposable disposable = PaymentManager.getInstance().checkCard(currentCard)
                                              .subscribeOn(Schedulers.io())
                                              .observeOn(AndroidSchedulers.mainThread())
                                              .subscribe(this::onPaymentResult, this::onPaymentError);
        disposables.add(disposable);
    }

    private void loadSavedCard() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // Empty fields: in webform mode the card is checked without entered data, and onCardLoaded
        // expects a CardForGate carrying an authorization path back.
        currentCard = new CardForGate("", "", "", "");

        Disposable disposable = paymentManager.checkCard(currentCard)
                                              .subscribeOn(Schedulers.io())
                                              .observeOn(AndroidSchedulers.mainThread())
                                              .subscribe(result -> onCardLoaded(paymentManager, result), this::onCardLoadError);
        disposables.add(disposable);
    }

    private void setupPayButton() {
        payButton = findViewById(R.id.add_card_button);
        updatePayButtonText();
        payButton.setClickListener(this::onPayClicked);
    }

    private void setupTopBar() {
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setClickListener(this::onBackClicked);
        topBar.setBackButtonVisibility(true, false);
        topBar.setTitle(getString(R.string.fragment_add_card_button_text));
        topBar.setTitleLargeStyle();
        topBar.setShouldShowTitle(true);
        topBar.setBackgroundType(BarBackgroundType.WHITE);
        topBar.setBackBackgroundType(BarBackgroundType.WHITE);
        topBar.refresh();
    }

    /**
     * true enables the form fields and takes the button out of progress; false does the opposite.
     * For example, submitCard passes false and onPaymentError passes true. The fragment check
     * covers webform mode, where no form was created.
     */
    private void setInProgress(boolean inProgress) {
        if (cardFormFragment != null) {
            cardFormFragment.setFieldsEnabled(inProgress);
        }

        payButton.setInProgress(!inProgress);
    }

    private void finishWithSuccess() {
        // PaymentOptionsActivity refreshes its cards only on this RESULT_OK.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void confirmCard(String code) {
        // Uses currentCard from the last checkCard reply. Success and failure both close the
        // screen, the failure with a toast.
        Disposable disposable = PaymentManager.getInstance().addCard(currentCard, code)
                                              .subscribeOn(Schedulers.io())
                                              .observeOn(AndroidSchedulers.mainThread())
                                              .subscribe(this::onPaymentSuccess, this::onPaymentFailure);
        disposables.add(disposable);
    }

    // region WebCallback Methods

    @Override
    public void onPageLoaded() {
        hideProgress();
    }

    @Override
    public void onLoadError() {
        showErrorAndFinish();
    }

    // endregion

    // region Activity Methods

    @Override
    public void onBackPressed() {
        // без веб-формы и без веб-авторизации карты выходим только в режиме приложения
        if (!PaymentManager.getInstance().isWebformMode()
                && (currentCard == null || !currentCard.requiresWebAuthorization())) {

            // Outside application mode, back is ignored here and the screen stays open. In
            // application mode, false is pushed to the balance subject before the normal back
            // handling closes the screen.
            if (PaymentManager.getInstance().isApplicationMode()) {
                PaymentManager.getInstance().getBalanceSubject().onNext(false);
                super.onBackPressed();
            }

            // Returning here keeps the success path below for webform mode or for a card waiting
            // on web authorization. For example, in webform mode back always closes with
            // RESULT_OK.
            return;
        }

        // иначе закрываем экран с успешным результатом
        finishWithSuccess();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);

        setupTopBar();
        setupPayButton();
        restoreCardState();
    }

    @Override
    protected void onDestroy() {
        // Disposing cancels pending checkCard and addCard subscriptions, so their callbacks are
        // not delivered after the activity is destroyed.
        if (disposables != null) {
            disposables.dispose();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreenOpen();
    }

    // endregion

    // region AddCardListener Methods

    @Override
    public void onNumberCompleted(String number) {
        // Values are only stored here; they are validated when submitCard runs.
        cardNumber = number;
    }

    @Override
    public void onExpirationCompleted(String expiration) {
        cardExpiry = expiration;
    }

    @Override
    public void onCvvChanged(String cvv) {
        cardCvc = cvv;
    }

    @Override
    public void onDoneAction() {
        // Submits the same way as the pay button, including the empty-field check.
        submitCard();
    }

    @Override
    public void onOwnerChanged(String owner) {
        cardHolder = owner;
    }

    // endregion

    // region ConfirmListener methods

    @Override
    public void onConfirmationCode(String code) {
        confirmCard(code);
    }

    @Override
    public void onCardAuthDismissed() {}

    // endregion
}
