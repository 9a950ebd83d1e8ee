/*
 * Fetches a token string from PaymentManager.getGpayToken on the io scheduler, stores it as the
 * selected card id, then shows a WebFragment in the agreement container. The progress view is
 * hidden when the page loads. If the token request or the page fails, the progress view is hidden
 * and a toast is shown, and the screen stays open. onCreate starts the request, so the Disposable
 * is set before onDestroy disposes it.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.payments.PaymentManager;

import app.fragments.WebFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import logging.ErrorLogger;

import topbar.BarBackgroundType;

import analytics.Analytics;

import screens.Screens;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseFragmentActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class AgreementActivity
    extends BaseFragmentActivity
    implements WebFragment.WebCallback {

    /**
     * Assigned in onCreate through loadAgreement; disposing it in onDestroy drops a reply that
     * arrives after the screen is gone.
     */
    private Disposable agreementRequest;

    private void setupTopBar() {
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setClickListener(this::onBackClicked);
        topBar.setBackButtonVisibility(true, false);
        topBar.setShouldShowTitle(false);
        topBar.setTitleLargeStyle();
        topBar.setBackgroundType(BarBackgroundType.WHITE);
        topBar.setBackBackgroundType(BarBackgroundType.WHITE);
        topBar.refresh();
    }

    private void hideProgress() {
        findViewById(R.id.agreement_progress).setVisibility(View.GONE);
    }

    private void loadAgreement() {
        agreementRequest = PaymentManager.getInstance().getGpayToken()
                                         .subscribeOn(Schedulers.io())
                                         .observeOn(AndroidSchedulers.mainThread())
                                         .subscribe(this::onAgreementLoaded, this::onAgreementError);
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * The id is stored before the fragment is created, so it is already in PaymentManager when the
     * WebFragment is added.
     */
    private void onAgreementLoaded(String agreementId) throws Exception {
        PaymentManager.getInstance().setSelectedCardId(agreementId);
        showAgreementFragment();
    }

    private void onAgreementError(Throwable error) throws Exception {
        ErrorLogger.getInstance().logError(error);
        showError();
    }

    private void trackScreenOpen() {
        Analytics.getInstance().trackScreen(this, Screens.LEGAL, getClass(), new Bundle());
    }

    private void showAgreementFragment() {
        WebFragment fragment = new WebFragment();
        fragment.setCallback(this);
        replaceFragment(R.id.agreement_container, fragment, false);
    }

    /**
     * Errors do not finish the activity; the user leaves with the back button.
     */
    private void showError() {
        hideProgress();
        Toast.makeText(this, R.string.activity_agreement_error, Toast.LENGTH_LONG).show();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, AgreementActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onPageLoaded() {
        hideProgress();
    }

    @Override
    public void onLoadError() {
        showError();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        setupTopBar();
        loadAgreement();
    }

    @Override
    protected void onDestroy() {
        agreementRequest.dispose();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreenOpen();
    }
}
