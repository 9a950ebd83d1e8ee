/*
 * Runs address search end to end under Robolectric against stub servers started before and stopped
 * after the test. A signed-up user drives AddressService through text, street-and-house and
 * map-point lookups, then DateFormatter loads the zone of the draft's departure; the assertions
 * check the stub data's results and the requests the servers recorded.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import address.Address;
import address.Address2;
import address.AddressQuery;
import addresslist.AddressKind;
import app.order.OrderManager;
import dates.DateFormatter;
import geocoder.GeocodingRequest;
import geocoder.GeocodingResult;
import geo.MapPoint;
import ru.zenrenix.taxophone.Launcher;
import search.AddressService;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {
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
     * A new user's address search: by text (streets without a position, houses with one), the
     * houses of a chosen street by the number typed, nothing for an unknown text; the address at
     * a map point, none far from every known place; the time zone of the draft's departure, the
     * city's also at the airport out of town.
     */
    @Test
    public void searchRefineGeocodeAndTimezone() throws Exception {
        Launcher.signUp(servers, "+79130000042", "Anna");
        AddressService service = AddressService.getInstance();

        List<Address> found = service.search("lenina", null, AddressKind.DEPARTURE).blockingGet();
        assertEquals(Arrays.asList("Ulitsa Lenina", "Ulitsa Lenina, 12", "Ulitsa Lenina, 52", "Ulitsa Lenina, 1"), titles(found));
        assertEquals("Berdsk", found.get(3).getSubtitle());
        assertEquals(Address.AddressType.STREET, found.get(0).getType());
        assertFalse(found.get(0).hasCoordinates());
        assertEquals(55.0312, found.get(1).getLatitude(), 1e-9);
        // The first result of a search becomes the active address; the search with no results
        // below clears it to null.
        assertEquals(found.get(0), service.getActiveAddress());

        AddressQuery street = new AddressQuery();
        street.setStreet("Krasny prospekt");
        // Refining by house "1" returns houses 1 and 101 of the street, but not house 25.
        street.setHouse("1");
        assertEquals(Arrays.asList("Krasny prospekt, 1", "Krasny prospekt, 101"),
                titles(service.search(null, street, AddressKind.ARRIVAL).blockingGet()));
        // Index 1 is the refining request, because the "lenina" text search above was the first
        // geo search recorded.
        assertEquals("Krasny prospekt", servers.received("geo search").get(1).getAsJsonObject("query").get("street").getAsString());

        assertTrue(service.search("Nevsky prospekt", null, AddressKind.DEPARTURE).blockingGet().isEmpty());
        assertNull(service.getActiveAddress());

        List<GeocodingResult> here = service.geocode(new GeocodingRequest(new MapPoint(55.0348, 82.9196))).blockingGet();
        assertEquals("Krasny prospekt, 25", here.get(0).getTitle());
        // The address built from the result holds 55.0347, the result's own position, not the
        // 55.0348 that was asked for.
        assertEquals(55.0347, new Address2(here.get(0), "map").getLatitude(), 1e-9);
        GeocodingResult station = service.geocode(new GeocodingRequest(new MapPoint(55.0357, 82.8975))).blockingGet().get(0);
        assertEquals("Novosibirsk-Glavny railway station", station.getName());
        // A point far from every stub place gives an empty list rather than an error.
        assertTrue(service.geocode(new GeocodingRequest(new MapPoint(55.7558, 37.6173))).blockingGet().isEmpty());

        List<Address> airport = service.search("airport", null, AddressKind.DEPARTURE).blockingGet();
        // With the airport as the draft's only address, it is the departure whose time zone gets
        // loaded.
        OrderManager.getInstance().getOrderDraft().setAddresses(Arrays.asList(new Address2(airport.get(0), "search")));
        // The zone offset comes in minutes, 7 * 60 = 420, and the formatter's TimeZone then gives
        // 7 * 3600_000 = 25,200,000 ms for the current instant.
        assertEquals(7 * 60, DateFormatter.getInstance().loadDraftPaymentMethod().blockingGet().getOffsetMinutes());
        assertEquals(7 * 3600_000, DateFormatter.getInstance().getTimezone().getOffset(new Date().getTime()));
        // The zone request carries the airport's own latitude, yet the answer is the city's
        // offset.
        assertEquals(55.0126, servers.received("geo timezone").get(0).getAsJsonObject("query").get("lat").getAsDouble(), 1e-9);
    }

    /**
     * Maps addresses to their titles so that a whole result list, in order, is compared by one
     * assertEquals.
     */
    private static List<String> titles(List<Address> addresses) {
        return addresses.stream().map(Address::getTitle).collect(Collectors.toList());
    }
}
