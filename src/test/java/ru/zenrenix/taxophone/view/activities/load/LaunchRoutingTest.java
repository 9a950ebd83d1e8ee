package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class LaunchRoutingTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    @Test
    public void firstLaunchPicksCityAndCompanyLogsInBySmsCodeAndOpensTheMainScreen() throws Exception {
        Activity shown = Launcher.launch();
        assertEquals(SelectCityActivity.class, shown.getClass());
        assertTrue(Launcher.visibleTexts(shown).contains("Novosibirsk"));

        RecyclerView cities = shown.findViewById(R.id.select_city_recycler);
        cities.getChildAt(0).findViewById(R.id.item_city_title).performClick();
        shown = Launcher.follow();
        assertEquals(SelectVtmActivity.class, shown.getClass());

        RecyclerView companies = shown.findViewById(R.id.select_vtm_recycler);
        companies.getChildAt(0).findViewById(R.id.item_vtm_view).performClick();
        shown.findViewById(R.id.select_vtm_button).performClick();
        shown = Launcher.follow();
        assertEquals(TaxiCompanyActivity.class, shown.getClass());
        assertTrue(Launcher.visibleTexts(shown).contains("Krasny prospekt 25, Novosibirsk"));

        shown.findViewById(R.id.taxi_company_select_button).performClick();
        shown = Launcher.follow();
        assertEquals(AuthActivity.class, shown.getClass());
        assertTrue(Launcher.visibleTexts(shown).contains("Enter your phone number"));

        ((EditText) shown.findViewById(R.id.auth_phone)).setText("+79130000001");
        shown.findViewById(R.id.auth_submit).performClick();
        shown = Launcher.follow();
        assertTrue(Launcher.visibleTexts(shown).contains("Enter the code sent to +79130000001"));
        ((EditText) shown.findViewById(R.id.auth_code)).setText(servers.lastSmsCode());
        shown.findViewById(R.id.auth_submit).performClick();
        shown = Launcher.follow();
        assertTrue(Launcher.visibleTexts(shown).contains("Profile"));
        ((EditText) shown.findViewById(R.id.auth_name)).setText("Ivan");
        shown.findViewById(R.id.auth_submit).performClick();
        shown = Launcher.follow();
        assertEquals(MainActivity.class, shown.getClass());
    }
}
