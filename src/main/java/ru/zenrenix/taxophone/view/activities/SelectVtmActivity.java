/*
 * Lets the user choose a taxi company that serves the current city, then opens
 * TaxiCompanyActivity. The static start methods set the manager's selectable flag before
 * launching, and startWithDefaultCity also picks a city; the flag later decides where back leads.
 * loadCompanies finds the city from the current selection, then the last location, then the first
 * selected item, and shows that city's companies with the chosen one flagged. A tap waits 150 ms,
 * commits the company and its matching city, and reloads the list. The select button stays
 * disabled until a company is known.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.garlavex.GarlaVexManager;

import dialogs.ConfirmDialogs;

import location.LocationManager;

import app.formatting.CompanyFormatter;

import topbar.BarBackgroundType;

import analytics.Analytics;

import screens.Screens;

import common.DialerUtils;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseFragmentActivity;
import ru.zenrenix.taxophone.view.adapters.VtmAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import cities.City;
import companies.TaxiCompany;

public class SelectVtmActivity extends BaseFragmentActivity implements ConfirmDialogs.ConfirmListener {

    private VtmAdapter companyAdapter;
    private Button selectButton;
    /**
     * Starts as the manager's selected group in onCreate and changes with each commit.
     * onNextClicked does nothing while it is null.
     */
    private TaxiCompany selectedCompany;
    /**
     * Stays false until a row is committed. It tells onNextClicked whether to commit the
     * preselected company itself.
     */
    private boolean companyChosen;
    /**
     * Starts as an empty list rather than null, so isEmpty works before loadCompanies runs.
     */
    private List<TaxiCompany> companies = Collections.emptyList();

    private void logScreenOpened() {
        Analytics.getInstance().trackScreen(this, Screens.SELECT_VTM, getClass(), new Bundle());
    }

    /**
     * Sets selectable to false, so back then performs only the normal back.
     */
    public static void startClearingCompany(Context context) {
        GarlaVexManager.getInstance().setSelectable(false);
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    /**
     * Sets selectable to true, so back then also starts SelectCityActivity in setup mode.
     */
    public static void startWithCompanyFlag(Context context) {
        GarlaVexManager.getInstance().setSelectable(true);
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    /**
     * Also sets the selected city to the manager's first selected item, so loadCompanies lists
     * that city's companies.
     */
    public static void startWithDefaultCity(Context context) {
        GarlaVexManager.getInstance().setSelectable(false);
        City city = GarlaVexManager.getInstance().findFirstSelectedItem();
        GarlaVexManager.getInstance().setSelectedItem(city);
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    private void setupTopBar() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setBackButtonVisibility(true, false);
        topBarView.setClickListener(this::onTopBarClick);
        topBarView.setShouldShowTitle(true);
        topBarView.setTitle(getString(R.string.nav_item_select_company));
        topBarView.setTitleLargeStyle();
        topBarView.setBackgroundType(BarBackgroundType.WHITE);
        topBarView.setBackBackgroundType(BarBackgroundType.WHITE);
        topBarView.refresh();
    }

    private void selectCompany(int selectedItem) {
        final GarlaVexManager garlaVexManager = GarlaVexManager.getInstance();
        selectedCompany = companies.get(selectedItem);
        // The group is set first. A city is marked and selected only when the company serves the
        // currently selected city.
        garlaVexManager.setSelectedGroup(selectedCompany);
        City city = findCityInCompany(selectedItem);
        if (city != null) {
            garlaVexManager.markSelectedItem(city);
            garlaVexManager.setSelectedItem(city);
        }
        // Visibility is turned on even when no city matched.
        garlaVexManager.setVisible(true);
    }

    private City findLocationCompany() {
        City resultCity = null;
        Location location = LocationManager.getInstance().getLastLocation();
        // A fix at exactly 0 latitude or exactly 0 longitude counts as no location, and the first
        // selected item is used instead.
        boolean ok = location != null && (location.getLatitude() != 0) && (location.getLongitude() != 0);
        if (ok) {
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            List<City> cities = GarlaVexManager.getInstance().getSelectableItems(true);
            // The nearest city is chosen from getSelectableItems(true).
            resultCity = LocationManager.getInstance().findNearestCity(lat, lon, cities);
        } else {
            resultCity = GarlaVexManager.getInstance().findFirstSelectedItem();
        }
        return resultCity;
    }

    private City findCityInCompany(int selectedItem) {
        if (companies == null) {
            return null;
        }
        TaxiCompany company = companies.get(selectedItem);
        if (company == null) {
            return null;
        }
        // Returns the company's own entry that equals the current city. Example: with the current
        // city B and company cities [A, B], it returns that company's B; with [A] it returns null.
        List<City> cities = companies.get(selectedItem).getCities();
        if (cities == null || cities.isEmpty()) {
            return null;
        }
        City currentCity = GarlaVexManager.getInstance().getSelectedItem();
        for (City city : companies.get(selectedItem).getCities()) {
            if (city.equals(currentCity)) {
                return city;
            }
        }
        return null;
    }

    private int indexOfCurrentCompany() {
        // Сначала по выбранной компании
        TaxiCompany company = GarlaVexManager.getInstance().findSelectedGroup();
        if (company == null) {
            return 0;
        }
        String companyId = company.getId();
        if (TextUtils.isEmpty(companyId)) {
            return 0;
        }
        if (companies == null) {
            return 0;
        }
        int count = companies.size();
        if (count <= 0) {
            return 0;
        }
        for (int i = 0; i < count; i++) {
            company = companies.get(i);
            if (company == null) {
                continue;
            }
            if (company.getId().equalsIgnoreCase(companyId)) {
                return i;
            }
        }
        return 0;
    }

    private void setupButton() {
        selectButton.setText(R.string.activity_taxi_company_select_button);
        selectButton.setOnClickListener(this::onNextClicked);
    }

    private void setupRecycler() {
        companyAdapter = new VtmAdapter();
        companyAdapter.setOnItemClickListener(this::onItemClicked);

        RecyclerView companyRecycler = findViewById(R.id.select_vtm_recycler);
        companyRecycler.setLayoutManager(new LinearLayoutManager(this));
        companyRecycler.setAdapter(companyAdapter);
    }

    private void onTopBarClick(View view) {
        onBackPressed();
    }

    /**
     * Does nothing until some company is selected. If no row was tapped and the city lists
     * companies, the preselected company is committed through indexOfCurrentCompany before moving
     * on.
     */
    private void onNextClicked(View view) {
        if (selectedCompany != null) {
            if (!companyChosen && !companies.isEmpty()) {
                selectCompany(indexOfCurrentCompany());
            }
            TaxiCompanyActivity.start(this);
            finish();
        }
    }

    private void onCompanyChosen(int selectedItem) {
        selectCompany(selectedItem);
        // The button is enabled as soon as a company is committed.
        selectButton.setEnabled(selectedCompany != null);
        // Reloading rewrites each company's selected flag by id, so the list shows the new choice
        // before notifyDataSetChanged.
        loadCompanies();
        companyAdapter.notifyDataSetChanged();
        companyChosen = true;
    }

    private void onItemClicked(int selectedItem) {
        // The choice is committed 150 ms after the tap, through a Handler on the calling thread,
        // not immediately.
        new Handler().postDelayed(() -> onCompanyChosen(selectedItem), 150);
    }

    private void loadCompanies() {
        List<TaxiCompany> vtms;
        City vtmCity = GarlaVexManager.getInstance().getSelectedItem();
        // The city is tried in this order: the selected item, the city nearest the location, the
        // first selected item, and finally all groups.
        if (vtmCity == null) {
            // Определение по местоположению
            vtmCity = findLocationCompany();
            if (vtmCity == null) {
                vtmCity = GarlaVexManager.getInstance().findFirstSelectedItem();
            }
            if (vtmCity == null) {
                vtms = GarlaVexManager.getInstance().getGroups();
            } else {
                vtms = GarlaVexManager.getInstance().getGroupsWithItem(vtmCity);
            }
        } else {
            vtms = GarlaVexManager.getInstance().getGroupsWithItem(vtmCity);
        }
        companies = vtms;
        if (!vtms.isEmpty()) {
            // The flags are rewritten only when a company is known; otherwise they stay as the
            // manager returned them.
            if (selectedCompany != null) {
                for (TaxiCompany company : vtms) {
                    boolean isSelected = selectedCompany.getId().equals(company.getId());
                    company.setSelected(isSelected);
                }
            }
            companyAdapter.setVtms(vtms);
        } else {
            // With no companies, the adapter is not updated and a no-companies dialog is shown
            // instead.
            showNoCompaniesDialog(this);
        }
    }

    @Override
    public void onShareClicked() {
        // Dials the formatter's phone number and closes the screen. When the number is empty,
        // nothing happens.
        String phone = CompanyFormatter.getInstance().getPhone();
        if (!TextUtils.isEmpty(phone)) {
            DialerUtils.call(this, phone);
            finish();
        }
    }

    @Override
    public void onRetryClicked() {
        restartLoading();
    }

    public void onDismissed() {
    }

    @Override
    public void onHelpRequested() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // When selectable is set, SelectCityActivity starts in setup mode and this screen
        // finishes. super.onBackPressed runs in both cases.
        if (GarlaVexManager.getInstance().isSelectable()) {
            SelectCityActivity.startForSetup(this);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vtm);

        selectButton = findViewById(R.id.select_vtm_button);
        // The company is preselected from the manager, and the button is enabled only if one
        // exists.
        selectedCompany = GarlaVexManager.getInstance().findSelectedGroup();
        selectButton.setEnabled(selectedCompany != null);
        companyChosen = false;

        setupTopBar();
        setupButton();
        setupRecycler();

        loadCompanies();
    }

    @Override
    protected void onDestroy() {
        // Glide's memory cache is cleared when this screen is destroyed.
        com.bumptech.glide.Glide.get(this).clearMemory();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        logScreenOpened();
        super.onResume();
    }
}
