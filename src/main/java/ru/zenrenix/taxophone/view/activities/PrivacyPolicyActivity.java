/*
 * Shows the privacy policy text from CompanyFormatter as HTML in a TextView, under a white top bar
 * with a single-line title. LinkMovementMethod makes links in that text tappable. Each resume logs
 * the screen as Screens.LEGAL, the same screen id AgreementActivity uses.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import app.formatting.CompanyFormatter;

import topbar.BarBackgroundType;

import analytics.Analytics;

import screens.Screens;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseFragmentActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class PrivacyPolicyActivity extends BaseFragmentActivity {
    private void setupTopBar() {
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonVisibility(true, false);
        topBar.setBackgroundType(BarBackgroundType.WHITE);
        topBar.setBackBackgroundType(BarBackgroundType.WHITE);
        topBar.setClickListener(this::onBackClicked);
        topBar.setTitle(getString(R.string.activity_privacy_policy_title));
        topBar.setTitleSingleLine();
        topBar.refresh();
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void trackScreenOpen() {
        Analytics.getInstance().trackScreen(this, Screens.LEGAL, getClass(), new Bundle());
    }

    private void loadPolicyText() {
        CompanyFormatter formatter = CompanyFormatter.getInstance();
        String contentHtml = formatter.getPrivacyText();
        TextView contentView = findViewById(R.id.privacy_content);
        // Html.fromHtml turns the markup into styled text with URL spans. Without the movement
        // method set on the next line, those links would show but would not respond to taps.
        contentView.setText(Html.fromHtml(contentHtml));
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        setupTopBar();
        loadPolicyText();
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreenOpen();
    }
}
