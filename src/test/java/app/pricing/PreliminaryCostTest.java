package app.pricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import address.Address;
import address.Address2;
import addresslist.AddressKind;
import app.order.OrderManager;
import crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import search.AddressService;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PreliminaryCostTest {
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
     * The draft's route from house 1 of Krasny prospekt to house 25 (1.3 km) and to house 101
     * (4.1 km): the server prices each crew type by its tariff, the minimum where the route is
     * short; the longer route costs more, Comfort more than Economy. With the server gone the
     * estimate fails and the last price stays, and the main screen still shows its menu.
     */
    @Test
    public void priceFollowsRouteLengthAndTariff() throws Exception {
        Launcher.signUp(servers, "+79130000041", "Pavel");
        List<Address> houses = AddressService.getInstance().search("Krasny prospekt", null, AddressKind.DEPARTURE).blockingGet()
                .stream().filter(address -> address.getType() == Address.AddressType.HOUSE).collect(Collectors.toList());
        CrewType economy = CrewTypeManager.getInstance().getCrewTypeById(1);
        CrewType comfort = CrewTypeManager.getInstance().getCrewTypeById(2);

        OrderPreliminaryInfo shortRoute = estimate(houses.get(0), houses.get(1));
        assertEquals(150, shortRoute.getCostFor(economy).getCost(), 0);
        assertEquals(250, shortRoute.getCostFor(comfort).getCost(), 0);
        assertEquals("1.3 km by Economy", shortRoute.getCostFor(economy).getTariffComment());

        OrderPreliminaryInfo longRoute = estimate(houses.get(0), houses.get(2));
        assertEquals(189, longRoute.getCostFor(economy).getCost(), 0);
        assertEquals(271, longRoute.getCostFor(comfort).getCost(), 0);
        assertEquals(2, longRoute.getRoutePoints().length);
        assertEquals(55.0590, longRoute.getRoutePoints()[1].getLatitude(), 1e-9);
        assertSame(longRoute, OrderManager.getInstance().getPreliminaryInfo());
        assertTrue(servers.received("calcOrderCostRequest").get(1).getAsJsonObject("body").get("needEstimatedSourceTime").getAsBoolean());

        servers.stop();
        OrderManager.getInstance().calculatePreliminary(null).test().await().assertError(IOException.class);
        assertSame(longRoute, OrderManager.getInstance().getPreliminaryInfo());

        // The main screen opened then still shows its menu, without the prices.
        Activity main = Launcher.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(Launcher.visibleTexts(main).toString(), Launcher.waitFor(() -> Launcher.visibleTexts(main).contains("Order")));
    }

    private static OrderPreliminaryInfo estimate(Address from, Address to) {
        OrderManager.getInstance().getOrderDraft().setAddresses(Arrays.asList(new Address2(from, "search"), new Address2(to, "search")));
        return OrderManager.getInstance().calculatePreliminary(null).blockingGet();
    }
}
