/*
 * Shows a WebFragment for bank card authorization under a white top bar, and hides the progress
 * view once the page loads. Leaving through the system back or the top bar back goes through
 * onBackPressed. onBackPressed returns RESULT_OK to the caller started through start(), even after
 * a page load error.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.fragments.WebFragment;

import analytics.Analytics;

import screens.Screens;

import topbar.BarBackgroundType;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseFragmentActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class PaymentAuthActivity extends BaseFragmentActivity implements WebFragment.WebCallback {
    /**
     * Request code given to startActivityForResult, so the starting activity sees it in
     * onActivityResult with RESULT_OK.
     */
    private static final int BANK_CARD_AUTH_REQUEST_CODE = 525;

    private void setupDoneButton() {
        FooterButtonView doneButton = new FooterButtonView(this);
        doneButton.setText(R.string.app_ok);
        doneButton.setClickListener(this::onDoneClicked);
    }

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
        findViewById(R.id.payment_auth_progress).setVisibility(View.GONE);
    }

    private void onDoneClicked(View v) {
        onBackPressed();
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void trackScreenOpen() {
        Analytics.getInstance().trackScreen(this, Screens.PAYMENT_AUTH, getClass(), new Bundle());
    }

    private void showPaymentAuthFragment() {
        WebFragment fragment = new WebFragment();
        fragment.setCallback(this);
        replaceFragment(R.id.payment_auth_container, fragment, false);
    }

    /**
     * A load error only hides the progress and shows a toast; the page stays open, and leaving
     * still reports RESULT_OK.
     */
    private void showError() {
        hideProgress();
        Toast.makeText(this, R.string.activity_payment_auth_error, Toast.LENGTH_LONG).show();
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, PaymentAuthActivity.class);
        activity.startActivityForResult(intent, BANK_CARD_AUTH_REQUEST_CODE);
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
    public void onBackPressed() {
        // The empty Intent carries no data, so the caller learns only that the screen was closed,
        // not how authorization went.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_auth);

        setupTopBar();
        setupDoneButton();
        showPaymentAuthFragment();
    }

    @Override
    protected void onResume() {
        trackScreenOpen();
        super.onResume();
    }

}
