package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import app.garlavex.GarlaVexManager;
import app.order.OrderManager;
import app.payments.PaymentManager;
import app.clientinfo.ClientInfoRepository;
import cities.City;
import companies.TaxiCompany;
import dialogs.ConfirmDialogs;
import dialogs.ErrorDialogs;
import io.reactivex.disposables.CompositeDisposable;
import location.LocationManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * Base of the app's screens. It watches network access while the screen is resumed, asks for a
 * location fix, shows the common error dialogs, puts views into containers and holds the
 * subscriptions that die with the screen.
 * <p>
 * A screen that loads something overrides startLoad (and storeLaunchIntent); both run once the
 * screen has been created, and again from restart paths.
 */
public abstract class BaseActivity extends DialogHostActivity {

    /**
     * Receives one location fix from requestCurrentLocation.
     */
    public interface LocationCallback {
        void onLocationReceived(Location location);
    }

    /**
     * Subscriptions that live as long as the screen; disposed in onDestroy.
     */
    protected final CompositeDisposable compositeDisposable = new CompositeDisposable();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback networkCallback;
    private boolean accessGranted;
    private boolean active;
    private View noAccessView;
    private LocationListener locationListener;

    /**
     * The screen's resources speak the language the rider chose (LanguageManager keeps it).
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(app.language.LanguageManager.getInstance().wrapContext(newBase));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        storeLaunchIntent();
        startLoad();
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopAccessMonitoring();
        cancelLocationRequest();
        compositeDisposable.dispose();
        super.onDestroy();
    }

    // --- Loading hooks ---

    /**
     * Starts the screen's loading. Runs after onCreate and on every restart of the load.
     */
    public void startLoad() {
    }

    /**
     * Keeps the intent the screen was launched with before loading starts.
     */
    public void storeLaunchIntent() {
    }

    /**
     * Loads the app again from its start screen and closes this one.
     */
    public void restartLoading() {
        InitialActivity.startInitialActivity(this);
        finish();
    }

    /**
     * Runs on the main thread after the current message, e.g. after a navigation has been started.
     */
    protected void postAction(Runnable action) {
        mainHandler.post(action);
    }

    /**
     * True between onResume and onPause.
     */
    protected boolean isActivityActive() {
        return active;
    }

    // --- Network access ---

    /**
     * True when the device has a connected network.
     */
    protected boolean hasAccess() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Called on the main thread when access comes back while monitoring.
     */
    protected void onAccessGranted() {
    }

    /**
     * Called on the main thread when access is lost while monitoring.
     */
    protected void onAccessDenied() {
    }

    /**
     * Starts watching the network. The current state is taken as the starting point, so the hooks
     * fire only on a change.
     */
    protected void startAccessMonitoring() {
        if (networkCallback != null) {
            return;
        }
        accessGranted = hasAccess();
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return;
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                postAction(BaseActivity.this::updateAccessState);
            }

            @Override
            public void onLost(Network network) {
                postAction(BaseActivity.this::updateAccessState);
            }
        };
        manager.registerDefaultNetworkCallback(networkCallback);
    }

    protected void stopAccessMonitoring() {
        if (networkCallback == null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            manager.unregisterNetworkCallback(networkCallback);
        }
        networkCallback = null;
    }

    private void updateAccessState() {
        if (networkCallback == null) {
            return;
        }
        boolean granted = hasAccess();
        if (granted == accessGranted) {
            return;
        }
        accessGranted = granted;
        if (granted) {
            onAccessGranted();
        } else {
            onAccessDenied();
        }
    }

    /**
     * Shows a banner over the top of the screen saying there is no connection.
     */
    protected void showNoAccessView() {
        if (noAccessView != null) {
            return;
        }
        TextView banner = new TextView(this);
        banner.setText(R.string.no_access_msg);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(ContextCompat.getColor(this, R.color.black65));
        banner.setGravity(Gravity.CENTER);
        int padding = (int) getResources().getDimension(R.dimen.normal_margin);
        banner.setPadding(padding, padding, padding, padding);
        ViewGroup content = findViewById(android.R.id.content);
        content.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        noAccessView = banner;
    }

    protected void hideNoAccessView() {
        if (noAccessView == null) {
            return;
        }
        ((ViewGroup) noAccessView.getParent()).removeView(noAccessView);
        noAccessView = null;
    }

    protected boolean isNoAccessViewShown() {
        return noAccessView != null;
    }

    // --- Location ---

    protected boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    protected boolean isLocationEnabled() {
        android.location.LocationManager manager = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    /**
     * Asks the system for one fix and hands it to the callback; the fix is also stored as the
     * current location. With highAccuracy the GPS provider is used, otherwise the network one.
     * Without permission or an enabled provider nothing is delivered.
     */
    public void requestCurrentLocation(LocationCallback callback, boolean highAccuracy) {
        if (!hasLocationPermission()) {
            return;
        }
        android.location.LocationManager manager = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        String provider = highAccuracy ? android.location.LocationManager.GPS_PROVIDER : android.location.LocationManager.NETWORK_PROVIDER;
        if (!manager.isProviderEnabled(provider)) {
            List<String> enabled = manager.getProviders(true);
            if (enabled.isEmpty()) {
                return;
            }
            provider = enabled.get(0);
        }
        cancelLocationRequest();
        locationListener = location -> {
            cancelLocationRequest();
            LocationManager.getInstance().setCurrentLocation(location);
            callback.onLocationReceived(location);
        };
        try {
            manager.requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            locationListener = null;
        }
    }

    private void cancelLocationRequest() {
        if (locationListener == null) {
            return;
        }
        android.location.LocationManager manager = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(locationListener);
        }
        locationListener = null;
    }

    // --- City and company choice at start ---

    /**
     * True when the company list offers any city at all.
     */
    protected boolean hasPresetCity() {
        return GarlaVexManager.getInstance().hasItems();
    }

    /**
     * The city to use without asking: the one already chosen, else the only one offered, else the
     * one marked as default. Null when the user has to choose.
     */
    protected City getDefaultCity() {
        GarlaVexManager manager = GarlaVexManager.getInstance();
        City selected = manager.findFirstSelectedItem();
        if (selected != null) {
            return selected;
        }
        List<City> cities = manager.getSelectableItems(true);
        if (cities.size() == 1) {
            return cities.get(0);
        }
        for (City city : cities) {
            if (city.isDefault()) {
                return city;
            }
        }
        return null;
    }

    /**
     * The company of the default city when exactly one company serves it, otherwise null.
     */
    protected TaxiCompany getDefaultGroup() {
        List<TaxiCompany> groups = GarlaVexManager.getInstance().getGroupsWithItem(getDefaultCity());
        return groups.size() == 1 ? groups.get(0) : null;
    }

    /**
     * True when several companies serve the default city, so the user picks one.
     */
    protected boolean shouldSelectVtm() {
        return GarlaVexManager.getInstance().getGroupsWithItem(getDefaultCity()).size() > 1;
    }

    protected boolean isCitySelectionEnabled() {
        return GarlaVexManager.getInstance().isSelectable();
    }

    protected boolean isCitySelectionRequired() {
        return GarlaVexManager.getInstance().hasMultipleItems();
    }

    /**
     * Forgets the city found from the location, so the stored choice is used.
     */
    protected void clearCityChoice() {
        LocationManager.getInstance().resetDetectedCity();
    }

    protected boolean hasVtmGroups() {
        return GarlaVexManager.getInstance().getGroups().size() > 1;
    }

    /**
     * Special transport orders (bundles) are open to clients with access to them.
     */
    protected boolean isBundlesEnabled() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        return client != null && client.hasSpecialTransportAccess();
    }

    protected boolean isCurrentOrder(String orderId) {
        return orderId != null && orderId.equals(String.valueOf(OrderManager.getInstance().getCurrentOrderIdOrZero()));
    }

    /**
     * Drops the order being shown and its route and payment choice, before a fresh main screen.
     */
    protected void resetOrderState() {
        OrderManager.getInstance().resetCreatedOrder();
        OrderManager.getInstance().resetRouteCache();
        PaymentManager.getInstance().resetOptions();
    }

    // --- Containers and keyboard ---

    /**
     * Puts view into the container with the given id, replacing what it showed.
     */
    protected void showContent(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        container.removeAllViews();
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // --- Dialogs and exit ---

    /**
     * No connection to the server: the dialog offers retry, a call to the company and close, and
     * reports them to the screen's ConfirmDialogs.ConfirmListener.
     */
    protected void showConnectionErrorDialog(FragmentActivity activity) {
        if (activity.isFinishing()) {
            return;
        }
        ConfirmDialogs.showConnectionError(activity);
    }

    /**
     * The service is not set up for this app or company: the dialog offers a call or close, and
     * reports them to the screen's ErrorDialogs.Listener.
     */
    protected void showServiceErrorDialog(FragmentActivity activity) {
        if (activity.isFinishing()) {
            return;
        }
        ErrorDialogs.showServiceError(activity);
    }

    protected void showAuthLimitDialog() {
        ErrorDialogs.showAuthLimit(this);
    }

    protected void showWrongCodeDialog() {
        ErrorDialogs.showWrongCode(this);
    }

    /**
     * Asks before switching to another taxi company; the action runs only on yes.
     */
    protected void runWithConfirmation(Runnable action) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.company_change_confirm_msg)
                .setPositiveButton(R.string.app_yes, (dialog, which) -> action.run())
                .setNegativeButton(R.string.app_no, null)
                .show();
    }

    /**
     * Stops what this screen still has running before the app is left.
     */
    protected void prepareExit() {
        stopAccessMonitoring();
        cancelLocationRequest();
        compositeDisposable.clear();
    }

    /**
     * Closes every screen of the app.
     */
    protected void closeApplication() {
        prepareExit();
        finishAffinity();
    }
}
