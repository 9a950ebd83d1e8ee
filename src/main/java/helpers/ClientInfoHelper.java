package helpers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.preferences.Preferences;

import history.HistoryAddress;

import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeEmployeeRequest;
import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeFamilyAccountRequest;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/**
 * List operations on the user's clients: the individual client is the primary one, a company
 * (entity) client the secondary one. Null lists count as empty.
 */
public class ClientInfoHelper {

    /** The preference ClientInfoRepository keeps the selected client's id under. */
    private static final String CLIENT_ID_KEY = "client_id";

    private ClientInfoHelper() {
    }

    public static ClientInfo getPrimaryClient(List<ClientInfo> clients) {
        return findByType(clients, true);
    }

    public static ClientInfo getSecondaryClient(List<ClientInfo> clients) {
        return findByType(clients, false);
    }

    private static ClientInfo findByType(List<ClientInfo> clients, boolean individual) {
        if (clients == null) {
            return null;
        }
        for (ClientInfo client : clients) {
            if (client != null && (client.getType() == ClientInfo.ClientType.INDIVIDUAL) == individual) {
                return client;
            }
        }
        return null;
    }

    public static boolean hasEntities(List<ClientInfo> clients) {
        return getSecondaryClient(clients) != null;
    }

    /**
     * Entity clients first, individual ones after them; otherwise the order is kept.
     */
    public static Comparator<ClientInfo> getComparator() {
        return (first, second) -> Boolean.compare(
                first.getType() == ClientInfo.ClientType.INDIVIDUAL,
                second.getType() == ClientInfo.ClientType.INDIVIDUAL);
    }

    /**
     * A sorted copy; the list passed in is left as it is.
     */
    public static List<ClientInfo> sortClients(List<ClientInfo> clients) {
        List<ClientInfo> sorted = clients != null ? new ArrayList<>(clients) : new ArrayList<>();
        Collections.sort(sorted, getComparator());
        return sorted;
    }

    public static List<ClientInfo> getClientList(List<ClientInfo> clients) {
        return sortClients(clients);
    }

    /**
     * The client's favourite addresses as history entries; none for a null client.
     */
    public static List<HistoryAddress> getAddresses(ClientInfo client) {
        List<HistoryAddress> addresses = new ArrayList<>();
        if (client != null && client.getFavourites() != null) {
            for (ClientInfo.Favourite favourite : client.getFavourites()) {
                addresses.add(new HistoryAddress(favourite));
            }
        }
        return addresses;
    }

    public static List<ClientInfo.Favourite> toFavourites(List<HistoryAddress> addresses) {
        Gson gson = new Gson();
        List<ClientInfo.Favourite> favourites = new ArrayList<>();
        if (addresses == null) {
            return favourites;
        }
        for (HistoryAddress address : addresses) {
            JsonObject json = new JsonObject();
            // Written as HistoryAddress(Favourite) reads a favourite back: its subtitle is the title.
            json.addProperty("title", address.getSubtitle());
            json.addProperty("subtitle", address.getTitle());
            json.addProperty("entrance", address.getEntrance());
            json.addProperty("name", address.getName());
            json.addProperty("latitude", address.getLatitude());
            json.addProperty("longitude", address.getLongitude());
            favourites.add(gson.fromJson(json, ClientInfo.Favourite.class));
        }
        return favourites;
    }

    /**
     * Keeps the saved client selection valid: when the saved id is no longer among the clients,
     * the primary client's id is saved instead.
     */
    public static void updateCache(List<ClientInfo> clients, ClientInfo primaryClient) {
        if (clients == null || primaryClient == null) {
            return;
        }
        int savedId = Preferences.getInt(CLIENT_ID_KEY, -1);
        for (ClientInfo client : clients) {
            if (client != null && client.getId() == savedId) {
                return;
            }
        }
        Preferences.putInt(CLIENT_ID_KEY, primaryClient.getId());
    }

    public static JsonObject employeeRequestToJson(ChangeEmployeeRequest request) {
        return new Gson().toJsonTree(request).getAsJsonObject();
    }

    public static JsonObject familyAccountRequestToJson(ChangeFamilyAccountRequest request) {
        return new Gson().toJsonTree(request).getAsJsonObject();
    }
}
