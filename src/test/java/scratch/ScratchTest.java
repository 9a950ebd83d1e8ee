package scratch;

import android.app.Activity;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.zenrenix.taxophone.Launcher;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ScratchTest {
    private StubServers servers;
    @Before public void start() { org.robolectric.shadows.ShadowLog.stream = System.out; servers = Launcher.startServers(); }
    @After public void stop() { servers.stop(); }

    @Test
    public void look() throws Exception {
        servers.withCompanyInfo("1", info -> info.addProperty("road_events_enabled", true));
        Activity main = Launcher.signUp(servers, "+79130000082", "Olga");
        Launcher.waitFor(() -> Launcher.visibleTexts(main).contains("Order"));
        Launcher.tap(main, "Order");
        Launcher.searchAddress(main, false, "Krasny prospekt", "Krasny prospekt, 25");
        Launcher.searchAddress(main, true, "Ulitsa Lenina", "Ulitsa Lenina, 12");
        Launcher.waitFor(() -> false, 2000);
        step(main, "route", () -> {});
    }

    static void search(Activity main, boolean destination, String text, String pick) throws InterruptedException {
        main.findViewById(ru.zenrenix.taxophone.R.id.departure_address_view).findViewById(ru.zenrenix.taxophone.R.id.address_clickable_area).performClick();
        Launcher.waitFor(() -> Launcher.visibleTexts(main).contains("Map"));
        if (destination) Launcher.tap(main, "Set the destination address");
        Launcher.type(main, text);
        Launcher.waitFor(() -> Launcher.visibleTexts(main).contains(pick));
        Launcher.tap(main, pick);
        Launcher.waitFor(() -> Launcher.visibleTexts(main).contains("Economy"));
    }

    static void drag(android.view.View v, float x1, float y1, float x2, float y2) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, x2, y2, 0));
    }
    static android.view.View findShown(android.view.View v, int id) {
        if (!v.isShown()) return null;
        if (v.getId() == id) return v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { android.view.View f = findShown(((android.view.ViewGroup) v).getChildAt(i), id); if (f != null) return f; }
        return null;
    }
    static void dumpClickables(android.view.View v) {
        if (!v.isShown()) return;
        if (v.hasOnClickListeners()) System.out.println("CLICKABLE " + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? safeName(v) : "") + " @" + loc(v) + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dumpClickables(((android.view.ViewGroup) v).getChildAt(i));
    }
    static android.view.View findEdit(android.view.View v) {
        if (!v.isShown()) return null;
        if (v instanceof android.widget.EditText) return v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { android.view.View f = findEdit(((android.view.ViewGroup) v).getChildAt(i)); if (f != null) return f; }
        return null;
    }
    static android.view.View firstClickable(android.view.View v) {
        if (!v.isShown()) return null;
        if (v.hasOnClickListeners()) return v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { android.view.View f = firstClickable(((android.view.ViewGroup) v).getChildAt(i)); if (f != null) return f; }
        return null;
    }
    static void clickTab(Activity a, String text) {
        android.view.View v = find(a.getWindow().getDecorView(), text);
        while (v != null && !v.getClass().getSimpleName().equals("TabView")) v = (android.view.View) v.getParent();
        v.performClick();
    }
    static void clickText(Activity a, String text) {
        android.view.View v = find(a.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no " + text);
        android.view.View c = null;
        for (android.view.View p = v; p != null && c == null; p = p.getParent() instanceof android.view.View ? (android.view.View) p.getParent() : null)
            c = firstClickable(p);
        if (c == null) throw new AssertionError("nothing clickable at " + text);
        System.out.println("CLICK " + c.getClass().getSimpleName() + " for " + text);
        c.performClick();
    }
    static android.view.View find(android.view.View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { android.view.View f = find(((android.view.ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
        return null;
    }
    static void step(Activity a, String name, Runnable r) throws Exception {
        System.out.println("STEP " + name);
        r.run();
        Launcher.waitFor(() -> false);
        System.out.println("TEXTS " + name + " " + Launcher.visibleTexts(a));
        Launcher.screenshot(a, new File("target/scratch-" + name + ".png"));
        dump(a.getWindow().getDecorView(), "");
    }

    static void dump(android.view.View v, String indent) {
        String id = v.getId() > 0 ? safeName(v) : "";
        System.out.println("VIEW " + indent + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + " @" + loc(v) + " ty=" + v.getTranslationY() + " a=" + v.getAlpha()
            + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup && indent.length() < 60)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), indent + " ");
    }
    static String loc(android.view.View v) { int[] l = new int[2]; v.getLocationOnScreen(l); return l[0] + "," + l[1]; }
    static String safeName(android.view.View v) {
        try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "#" + v.getId(); }
    }
}
