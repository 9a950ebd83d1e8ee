/*
 * Shows an updated privacy policy in a web fragment and keeps the user on this screen until they
 * accept it. onCreate sets up the top bar, the header text and the accept button. Each onResume
 * puts a new WebFragment into the privacy_policy_message container and logs the screen view.
 * Accepting records the choice through AuthProvider and then opens MainActivity as the only
 * screen.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.fragments.WebFragment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseFragmentActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import auth.AuthProvider;

import topbar.BarBackgroundType;

import analytics.Analytics;

import screens.Screens;

public class PrivacyVersionUpdatedActivity extends BaseFragmentActivity implements WebFragment.WebCallback {

    private FooterButtonView acceptButton;

    private void initClickListeners() {
        acceptButton.setOnClickListener(this::onAcceptClicked);
    }

    private void showPolicyFragment(WebFragment webFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The code uses replace rather than add, so the fragment built on each resume takes the
        // place of the previous one instead of stacking on top of it.
        transaction.replace(R.id.privacy_policy_message, webFragment);
        // Allowing state loss stops the commit from throwing if it runs after the activity state
        // has been saved. The fragment is built again on the next resume in any case.
        transaction.commitAllowingStateLoss();
    }

    private void onAcceptClicked(View view) {
        // The acceptance is recorded before MainActivity is started.
        AuthProvider.getInstance().acceptPrivacyPolicy();
        MainActivity.startAsOnlyScreen(this);
    }

    private void showPolicyMessage() {
        WebFragment webFragment = new WebFragment();
        webFragment.setCallback(this);
        showPolicyFragment(webFragment);
    }

    private void logScreenOpened() {
        Analytics.getInstance().trackScreen(this, Screens.PRIVACY_VERSION_UPDATED, getClass(), new Bundle());
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, PrivacyVersionUpdatedActivity.class);
        context.startActivity(intent);
    }

    /**
     * Both WebCallback hooks are empty, so a finished page load or a load error changes nothing on
     * this screen.
     */
    @Override
    public void onPageLoaded() {
    }

    @Override
    public void onLoadError() {
    }

    private void setTitleText() {
        // The accept button takes its label from the privacy_policy_title string.
        acceptButton.setText(R.string.privacy_policy_title);
    }

    private void setHeaderText() {
        TextView headerTextView = findViewById(R.id.policy_header);
        headerTextView.setText(R.string.privacy_policy_changes_header);
    }

    private void setupTopBar() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setShouldShowTitle(true);
        topBarView.setTitle(getString(R.string.privacy_policy_changes));
        topBarView.setTitleLargeStyle();
        topBarView.setBackButtonVisibility(false, false);
        topBarView.setBackgroundType(BarBackgroundType.WHITE);
        topBarView.setBackBackgroundType(BarBackgroundType.WHITE);
        topBarView.refresh();
    }

    /**
     * This is left empty so the system back button does nothing. The top bar's back arrow is
     * hidden as well, which leaves the accept button as the only way forward.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_version_updated);

        acceptButton = findViewById(R.id.accept_button);

        setupTopBar();
        setHeaderText();
        setTitleText();

        initClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        showPolicyMessage();

        logScreenOpened();
    }
}
