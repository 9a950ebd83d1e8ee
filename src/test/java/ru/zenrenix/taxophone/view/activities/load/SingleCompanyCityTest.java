/*
 * Checks first use on a device with no account, in a city that one company serves. The launch
 * shows the city list, and picking a city goes straight to login with no company choice. Sign-up
 * runs through phone, SMS code taken from the stub server, and name. It must end on the main
 * screen with the server asked for the "taxophone" group's data. A later launch must not stay on
 * InitialActivity.
 */
package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SingleCompanyCityTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /**
     * A city that one company serves picks that company: the rider goes on to the login and the
     * main screen, the server is asked for that company's data, and the next launch leaves the
     * splash again.
     */
    @Test
    public void cityOfOneCompanyLeadsToItsMainScreen() throws Exception {
        // With no account on the device, the launch stays on the city list.
        Activity shown = Launcher.launch();
        RecyclerView cities = shown.findViewById(R.id.select_city_recycler);
        assertTrue(Launcher.visibleTexts(shown).contains("Berdsk"));
        // Clicks the title of the list's second row; the check above only ensures "Berdsk" is
        // shown somewhere.
        cities.getChildAt(1).findViewById(R.id.item_city_title).performClick();
        shown = Launcher.follow();
        assertEquals(AuthActivity.class, shown.getClass());
        ((EditText) shown.findViewById(R.id.auth_phone)).setText("+79130000064");
        shown.findViewById(R.id.auth_submit).performClick();
        shown = Launcher.follow();
        ((EditText) shown.findViewById(R.id.auth_code)).setText(servers.smsCode("+79130000064"));
        shown.findViewById(R.id.auth_submit).performClick();
        shown = Launcher.follow();
        ((EditText) shown.findViewById(R.id.auth_name)).setText("Pavel");
        shown.findViewById(R.id.auth_submit).performClick();
        assertEquals(MainActivity.class, Launcher.follow().getClass());
        // The first taxi-info request must name the group of the city's only company.
        JsonObject info = servers.received("getTaxiInfoRequest").get(0);
        assertEquals("taxophone", info.get("group").getAsString());

        assertNotEquals(InitialActivity.class, Launcher.launch().getClass());
    }
}
