/*
 * Shows the selected taxi company's address, a dial button and a web part, plus a select button
 * that appears only when the screen was started from SelectVtmActivity. onCreate binds the views
 * and then calls showCompany and loadCompany. showCompany draws the screen from whatever
 * GarlaVexManager holds now. loadCompany fetches the company again in the background and calls
 * showCompany a second time on success. Each action reads the company through findSelectedGroup
 * instead of keeping it in a field.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.formatting.CompanyFormatter;
import app.fragments.WebFragment;
import app.garlavex.GarlaVexManager;
import app.sync.DataSyncManager;
import companies.TaxiCompany;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import logging.ErrorLogger;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseFragmentActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import topbar.BarBackgroundType;

/**
 * About the selected taxi company: its name, address and a call button. Opened from the company
 * list it also confirms the choice: the app then loads again for the new company.
 */
public class TaxiCompanyActivity extends BaseFragmentActivity implements WebFragment.WebCallback {

    private static final String EXTRA_CONFIRM = "confirm_company";

    private TextView addressView;
    private Button callButton;

    public static void start(Context context) {
        Intent intent = new Intent(context, TaxiCompanyActivity.class);
        // The flag comes from the caller's type: a context that is not a SelectVtmActivity, such
        // as an application context or another activity, gets false, and the select button stays
        // gone.
        intent.putExtra(EXTRA_CONFIRM, context instanceof SelectVtmActivity);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_company);

        addressView = findViewById(R.id.taxi_company_address);
        callButton = findViewById(R.id.taxi_company_call_button);
        callButton.setText(R.string.call_and_exit_dialog_call_btn);
        callButton.setOnClickListener(this::onCallClicked);

        Button selectButton = findViewById(R.id.taxi_company_select_button);
        selectButton.setText(R.string.activity_taxi_company_select_button);
        selectButton.setOnClickListener(this::onSelectClicked);
        selectButton.setVisibility(getIntent().getBooleanExtra(EXTRA_CONFIRM, false) ? View.VISIBLE : View.GONE);

        setupTopBar();
        // showCompany runs first so the screen is filled at once. When no company is selected,
        // loadCompany returns early and only this first drawing remains.
        showCompany();
        loadCompany();
    }

    private void setupTopBar() {
        TopBarView topBarView = findViewById(R.id.taxi_company_top_bar);
        topBarView.setShouldShowTitle(true);
        topBarView.setTitle(getString(R.string.nav_item_about_company));
        topBarView.setTitleLargeStyle();
        topBarView.setBackgroundType(BarBackgroundType.WHITE);
        topBarView.setBackBackgroundType(BarBackgroundType.WHITE);
        topBarView.setBackButtonVisibility(true, false);
        topBarView.setClickListener(view -> onBackPressed());
        topBarView.updateView();
    }

    /**
     * The company details are loaded again, so the screen shows the newest ones.
     */
    private void loadCompany() {
        TaxiCompany company = GarlaVexManager.getInstance().findSelectedGroup();
        if (company == null) {
            return;
        }
        // The subscription goes into compositeDisposable, which BaseActivity disposes in
        // onDestroy, so showCompany is not called on a destroyed screen. The loaded value is
        // ignored because showCompany reads the selection again. An error is only logged, and the
        // screen keeps what it showed.
        compositeDisposable.add(CompanyFormatter.getInstance().loadCompany(company.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> showCompany(), ErrorLogger.getInstance()::logError));
    }

    private void showCompany() {
        TaxiCompany company = GarlaVexManager.getInstance().findSelectedGroup();
        String address = CompanyFormatter.getInstance().getCompanyAddress(company);
        addressView.setText(address);
        // TextUtils.isEmpty is true for both null and "", so a company without an address hides
        // the row.
        addressView.setVisibility(TextUtils.isEmpty(address) ? View.GONE : View.VISIBLE);
        callButton.setVisibility(TextUtils.isEmpty(CompanyFormatter.getInstance().getPhone(company)) ? View.GONE : View.VISIBLE);

        // The web part shows the company name, which WebFragment takes for this screen.
        WebFragment fragment = new WebFragment();
        fragment.setCallback(this);
        // Each call of showCompany puts a new fragment into the container, so the refresh after
        // loading rebuilds the web part too.
        replaceFragment(R.id.taxi_company_web_container, fragment, false);
    }

    private void onCallClicked(View view) {
        String phone = CompanyFormatter.getInstance().getPhone(GarlaVexManager.getInstance().findSelectedGroup());
        if (!TextUtils.isEmpty(phone)) {
            // ACTION_DIAL only opens the dialer with the number filled in; the rider places the
            // call.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        }
    }

    /**
     * The chosen company becomes the app's company: the data of the old one is dropped and the
     * app loads again.
     */
    private void onSelectClicked(View view) {
        // The choice is stored first, then DataSyncManager logs out, and only then does
        // InitialActivity start. finish removes this screen so Back cannot return to it.
        GarlaVexManager.getInstance().selectGroup(GarlaVexManager.getInstance().findSelectedGroup());
        DataSyncManager.getInstance().logout();
        InitialActivity.startInitialActivity(this);
        finish();
    }

    /**
     * Page load results do not change this screen, so both callbacks are empty.
     */
    @Override
    public void onPageLoaded() {
    }

    @Override
    public void onLoadError() {
    }
}
