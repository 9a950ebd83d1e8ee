package ru.zenrenix.taxophone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.internal.tls.OkHostnameVerifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import address.Address;
import address.Address2;
import addresslist.AddressKind;
import app.order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;

import search.AddressService;
import stubs.server.StubServers;

/**
 * The host's part of a start, as a device does it: the stand-in servers run on 127.0.0.1, the
 * launcher activity is created, and each activity the app starts is created in turn while the main
 * looper runs, until the app stops moving to another screen.
 */
public final class Launcher {
    private static final long ROUTE_TIMEOUT_MS = 20000;

    private Launcher() {
    }

    /** Starts the stand-in servers; Android's default host name verifier checks their certificate. */
    public static StubServers startServers() {
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        return StubServers.start();
    }

    /** The activities the app has started and not finished, the newest last. */
    private static final Deque<Started> stack = new ArrayDeque<>();

    private static final class Started {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final Intent intent;
        final int requestCode;

        Started(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.activity = controller.get();
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /** Creates the launcher activity and follows the app's routing; returns the activity shown last. */
    public static Activity launch() throws InterruptedException {
        return launch(null);
    }

    /** Starts the app with the intent (an opened link, a shortcut), as the system does; null for the launcher's icon. */
    public static Activity launch(Intent intent) throws InterruptedException {
        // A screen left finished (the last one, left with Back) is ended by the system before a new start.
        if (!stack.isEmpty() && stack.getLast().activity.getApplication() == RuntimeEnvironment.getApplication()
                && stack.getLast().activity.isFinishing() && !stack.getLast().activity.isDestroyed()) {
            destroy(stack.getLast());
        }
        stack.clear();
        ActivityController<InitialActivity> launcher = Robolectric.buildActivity(InitialActivity.class, intent).setup();
        stack.add(new Started(launcher, launcher.get().getIntent(), -1));
        return follow();
    }

    /**
     * Runs the main looper; creates each activity the app starts and, when the top one finishes,
     * returns to the one below with its result. Returns the activity shown last.
     */
    public static Activity follow() throws InterruptedException {
        long deadline = System.currentTimeMillis() + ROUTE_TIMEOUT_MS;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline && !stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity current = stack.getLast().activity;
            ShadowActivity.IntentForResult next = shadowOf(current).getNextStartedActivityForResult();
            if (next != null) {
                stack.getLast().controller.pause().stop();
                stack.add(new Started(create(next.intent), next.intent, next.requestCode));
                if (next.requestCode >= 0) {
                    shadowOf(stack.getLast().activity).setCallingActivity(current.getComponentName());
                }
                quietSince = System.currentTimeMillis();
            } else if (current.isFinishing() && stack.stream().anyMatch(started -> !started.activity.isFinishing())) {
                Started finished = stack.removeLast();
                destroy(finished);
                if (finished.requestCode >= 0) {
                    shadowOf(stack.getLast().activity).receiveResult(finished.intent,
                            shadowOf(finished.activity).getResultCode(), shadowOf(finished.activity).getResultIntent());
                }
                // The system shows the screen under it that is still open; those finished under it are ended, never shown again.
                while (stack.getLast().activity.isFinishing()) {
                    stack.removeLast().controller.destroy();
                }
                stack.getLast().controller.restart().resume();
                quietSince = System.currentTimeMillis();
            } else if (shownDialog() != null
                    || !(current instanceof InitialActivity || current instanceof PushActivity) && System.currentTimeMillis() - quietSince > 1500) {
                break;
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return stack.getLast().activity;
    }

    /** The rider turns the phone: the system recreates the shown activity, its fragments from their saved state. */
    public static Activity rotate() throws InterruptedException {
        Started shown = stack.removeLast();
        shown.controller.recreate();
        stack.add(new Started(shown.controller, shown.intent, shown.requestCode));
        return follow();
    }

    /** Ends a finished activity that was shown, as the system does, its polling with it. */
    private static void destroy(Started started) {
        started.controller.pause().stop().destroy();
    }

    /**
     * Starts the activity over the app's screens, as the system does with a tapped notification's
     * intent, and follows the app's routing; returns the activity shown last.
     */
    public static Activity open(Intent intent) throws InterruptedException {
        stack.getLast().controller.pause().stop();
        stack.add(new Started(create(intent), intent, -1));
        return follow();
    }

    private static ActivityController<? extends Activity> create(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A first launch as a new user makes it: picks the first city and company the server lists,
     * logs in with the phone and the SMS code the server sent, gives a name; returns the main screen.
     */
    public static Activity signUp(StubServers servers, String phone, String name) throws InterruptedException {
        Activity shown = toCodeStep(phone);
        ((EditText) shown.findViewById(R.id.auth_code)).setText(servers.smsCode(phone));
        shown.findViewById(R.id.auth_submit).performClick();
        shown = follow();
        assertTrue(visibleTexts(shown).contains("Profile"));
        ((EditText) shown.findViewById(R.id.auth_name)).setText(name);
        shown.findViewById(R.id.auth_submit).performClick();
        shown = follow();
        assertEquals(MainActivity.class, shown.getClass());
        return shown;
    }

    /** A first launch up to the login screen's code step: the first city and company, the phone given. */
    public static Activity toCodeStep(String phone) throws InterruptedException {
        Activity shown = toLogin(null);
        ((EditText) shown.findViewById(R.id.auth_phone)).setText(phone);
        shown.findViewById(R.id.auth_submit).performClick();
        shown = follow();
        assertTrue(visibleTexts(shown).contains("Enter the code sent to " + phone));
        return shown;
    }

    /** A first launch with the intent up to the login screen: the first city and company. */
    public static Activity toLogin(Intent intent) throws InterruptedException {
        Activity shown = launch(intent);
        assertEquals(SelectCityActivity.class, shown.getClass());
        assertTrue(visibleTexts(shown).contains("Novosibirsk"));
        RecyclerView cities = shown.findViewById(R.id.select_city_recycler);
        cities.getChildAt(0).findViewById(R.id.item_city_title).performClick();
        shown = follow();
        assertEquals(SelectVtmActivity.class, shown.getClass());
        RecyclerView companies = shown.findViewById(R.id.select_vtm_recycler);
        companies.getChildAt(0).findViewById(R.id.item_vtm_view).performClick();
        shown.findViewById(R.id.select_vtm_button).performClick();
        shown = follow();
        assertEquals(TaxiCompanyActivity.class, shown.getClass());
        assertTrue(visibleTexts(shown).contains("Krasny prospekt 25, Novosibirsk"));
        shown.findViewById(R.id.taxi_company_select_button).performClick();
        shown = follow();
        assertEquals(AuthActivity.class, shown.getClass());
        assertTrue(visibleTexts(shown).contains("Enter your phone number"));
        return shown;
    }

    /**
     * The rider, with the taxi on the way, has the order screen follow the order from the client's
     * ride to its end: it opens the finish screen, which is returned.
     */
    public static Activity rideToFinish(StubServers servers, long id, Activity shown) throws InterruptedException {
        while (!"client_inside".equals(servers.order(id).get("state").getAsString())) {
            servers.advanceOrder(id);
        }
        SelectCrewActivity.startWithHistory(shown, null);
        shown.finish();
        for (long end = System.currentTimeMillis() + 30000; !(shown instanceof FinishOrderActivity) && System.currentTimeMillis() < end; ) {
            shown = follow();
        }
        return shown;
    }

    /**
     * Creates an order as the menu does once its addresses are picked: the first two houses the
     * address search finds for the text, from the first to the second.
     */
    public static OrderForCreatingResponse orderBetweenHouses(String searchText) {
        List<Address> houses = AddressService.getInstance().search(searchText, null, AddressKind.DEPARTURE).blockingGet()
                .stream().filter(address -> address.getType() == Address.AddressType.HOUSE).collect(Collectors.toList());
        OrderManager.getInstance().getOrderDraft().setAddresses(Arrays.asList(
                new Address2(houses.get(0), "search"), new Address2(houses.get(1), "search")));
        return OrderManager.getInstance().createOrder().blockingGet();
    }

    /**
     * The rider taps what shows the text, in the dialog on top first: the nearest view around it
     * that takes taps (a switch, a tab, a row, its button).
     */
    public static void tap(Activity activity, String text) throws InterruptedException {
        Dialog dialog = shownDialog();
        View view = dialog != null && dialog.getWindow() != null ? find(dialog.getWindow().getDecorView(), text) : null;
        view = view != null ? view : find(activity.getWindow().getDecorView(), text);
        assertTrue("no " + text + " in " + visibleTexts(activity), view != null);
        View target = view instanceof android.widget.Checkable ? view : null;
        for (View parent = view; parent != null && target == null; parent = parent.getParent() instanceof View ? (View) parent.getParent() : null) {
            target = parent.getClass().getSimpleName().equals("TabView") ? parent : firstTappable(parent);
        }
        target.performClick();
        waitFor(() -> false, 1500);
    }

    /** The rider types into the text field shown on the screen. */
    public static void type(Activity activity, String text) throws InterruptedException {
        View field = first(activity.getWindow().getDecorView(), v -> v instanceof EditText);
        assertTrue("no field in " + visibleTexts(activity), field != null);
        ((EditText) field).setText(text);
        waitFor(() -> false, 1500);
    }

    /** Opens the main menu's address search from the departure row, types the text and picks the address the geocoder lists. */
    public static void searchAddress(Activity main, boolean destination, String text, String pick) throws InterruptedException {
        main.findViewById(R.id.departure_address_view).findViewById(R.id.address_clickable_area).performClick();
        waitFor(() -> visibleTexts(main).contains("Map"));
        if (destination) {
            tap(main, "Set the destination address");
        }
        type(main, text);
        assertTrue(waitFor(() -> visibleTexts(main).contains(pick)));
        tap(main, pick);
        assertTrue(waitFor(() -> visibleTexts(main).contains("Economy")));
    }

    /** The rider drags a finger across the view, from one point to another. */
    /** Whether the screen's osmdroid map shows a marker at the point. */
    public static boolean mapMarkerAt(Activity activity, double lat, double lon) {
        org.osmdroid.views.MapView map = (org.osmdroid.views.MapView) first(activity.getWindow().getDecorView(), v -> v instanceof org.osmdroid.views.MapView);
        return map != null && map.getOverlays().stream().anyMatch(o -> o instanceof org.osmdroid.views.overlay.Marker
                && Math.abs(((org.osmdroid.views.overlay.Marker) o).getPosition().getLatitude() - lat) < 1e-4
                && Math.abs(((org.osmdroid.views.overlay.Marker) o).getPosition().getLongitude() - lon) < 1e-4);
    }

    public static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long start = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start, android.view.MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + i * 20, android.view.MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + 220, android.view.MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Whether the rider can read the text on the screen once it is laid out (within 3 s): shown, and
     * a line of it drawn inside the window and every view around it (not cut off, not a row of no height).
     */
    public static boolean readable(Activity activity, String text) throws InterruptedException {
        android.graphics.Rect drawn = new android.graphics.Rect();
        return waitFor(() -> {
            TextView view = (TextView) find(activity.getWindow().getDecorView(), text);
            return view != null && view.getGlobalVisibleRect(drawn) && drawn.height() >= view.getLineHeight();
        }, 3000);
    }

    private static View find(View view, String text) {
        return first(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    private static View firstTappable(View view) {
        return first(view, View::hasOnClickListeners);
    }

    /** The first shown view, depth first, that matches. */
    public static View first(View view, java.util.function.Predicate<View> matches) {
        if (!view.isShown()) {
            return null;
        }
        if (matches.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper, its clock too, until the condition holds, at most 20 s. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, 20000);
    }

    /** Runs the main looper, its clock too, until the condition holds, at most the given time. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return true;
        }
        return false;
    }

    /** Waits until the servers have received the call the given number of times (the app calls off the main thread). */
    public static void awaitCall(StubServers servers, String call, int times) throws InterruptedException {
        for (int i = 0; i < 400 && servers.received(call).size() < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(call, times, servers.received(call).size());
    }

    /** Runs the main looper until the order the screen follows has the status (the app polls every 10 s). */
    public static void awaitOrderStatus(String status) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 25000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null && status.equals(order.getStatus())) {
                Thread.sleep(300);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the order never became " + status);
    }

    /** The dialog on top of the screen, or null. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts a person sees on the screen (and its dialog), top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = shownDialog();
        if (dialog != null && dialog.getWindow() != null) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
