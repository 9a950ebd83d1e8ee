package app.sybera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import address.Address;
import address.Address2;
import addresslist.AddressKind;
import app.clientinfo.ClientInfoRepository;
import app.order.OrderManager;
import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateSybeRaResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRaState;
import ru.zenrenix.taxophone.view.activities.BundlesHistoryActivity;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import search.AddressService;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SpecialTransportTest {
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
     * A client allowed special transport orders the accessible van to Ulitsa Lenina 12: the types
     * and the free vehicles, the bundle made (after it no van is free), the bundle in the orders
     * list and its status screen with the van's crew; cancelled, it shows in the bundles history
     * with its orders' state. A client whose access is taken away gets no vehicles.
     */
    @Test
    public void orderFollowCancelAndLookBack() throws Exception {
        Activity main = Launcher.signUp(servers, "+79130000043", "Oleg");
        SybeRaManager manager = SybeRaManager.getInstance();

        List<SpecialTransport> types = manager.loadBundles().blockingGet();
        assertEquals(Arrays.asList("Accessible van"), types.stream().map(SpecialTransport::getName).collect(Collectors.toList()));
        SybeRaState vehicles = manager.loadOrder().blockingGet();
        assertEquals(1, vehicles.getCrewTypes().size());
        assertEquals("Accessible van", vehicles.getCrewTypes().get(0).crewType.getName());
        assertEquals("Novosibirsk", vehicles.getCrewTypes().get(0).zone);

        Address lenina12 = AddressService.getInstance().search("Lenina 12", null, AddressKind.DEPARTURE).blockingGet().get(0);
        OrderManager.getInstance().getOrderDraft().setAddresses(Arrays.asList(new Address2(lenina12, "search")));
        CreateSybeRaResponse created = manager.createOrder().blockingGet();
        assertTrue(created.isResultSuccess());
        assertEquals(created.getSybeRaId(), manager.getBundleId());
        assertFalse(manager.checkAccessAvailability().blockingGet());

        manager.loadBundleMap().blockingGet();
        OrdersActivity.launch(main);
        Activity shown = Launcher.follow();
        assertEquals(OrdersActivity.class, shown.getClass());
        assertTrue(Launcher.visibleTexts(shown).containsAll(Arrays.asList("№1 new", "Accessible van", "Ulitsa Lenina, 12")));
        ((RecyclerView) shown.findViewById(R.id.orders_recycler)).getChildAt(0).performClick();
        shown = Launcher.follow();
        assertEquals(BundlesStatusActivity.class, shown.getClass());
        List<String> texts = Launcher.visibleTexts(shown);
        assertTrue(texts.get(0).matches("\\d\\d\\.\\d\\d\\.\\d{4} at \\d\\d:\\d\\d"));
        assertTrue(texts.containsAll(Arrays.asList("K505KK154", "Andrey", "Volkov")));

        manager.clearOrderAsync().blockingAwait();
        assertEquals(manager.getActiveItem().getId(),
                servers.received("cancelSybeRaRequest").get(0).getAsJsonObject("body").get("order_id").getAsLong());
        shown.onBackPressed();
        main = Launcher.follow();
        assertEquals(MainActivity.class, main.getClass());

        BundlesHistoryActivity.start(main);
        shown = Launcher.follow();
        assertEquals(BundlesHistoryActivity.class, shown.getClass());
        assertTrue(Launcher.visibleTexts(shown).containsAll(Arrays.asList("No. " + created.getSybeRaId(), "Accessible van", "1 h")));
        ((RecyclerView) shown.findViewById(R.id.recycler)).getChildAt(0).performClick();
        shown = Launcher.follow();
        assertTrue(Launcher.visibleTexts(shown).contains("Cancelled by client"));
        assertEquals(55.0312, servers.received("geo timezone").get(0).getAsJsonObject("query").get("lat").getAsDouble(), 1e-9);

        servers.withClient("+79130000043", client -> client.addProperty("specialTransportAllowed", false));
        ClientInfoRepository.getInstance().loadClients().blockingGet();
        manager.loadOrder().test().await().assertError(error -> error instanceof IOException && "access restricted".equals(error.getMessage()));
    }
}
