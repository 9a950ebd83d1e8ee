package data;

import android.graphics.Bitmap;
import android.location.Location;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import address.Address;
import addresses.AddressInfo;

import app.clientinfo.ClientInfoRepository;
import app.language.LanguageManager;
import app.orderhistory.OrderDisplaySettings;
import app.orderhistory.OrderFormatter;
import app.orderhistory.OrderRestorer;
import app.orderhistory.OrdersHistoryApi;

import crews.Crew;

import crewtypes.CrewTypeManager;

import flags.AppFlags;

import io.reactivex.Completable;
import io.reactivex.Single;

import logging.ErrorLogger;

import app.order.OrderManager;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateFetcher;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * The order history screens' data: the past orders from the server (newest first), the one
 * shown, the crews met in them, the driver's last position and the feedback photos kept in the
 * app's files (feedback/&lt;order&gt;_&lt;n&gt;.jpg). Repeating an order goes through OrderRestorer.
 */
public class DataManager {

    private static DataManager instance;

    private final OrderFormatter formatter = new OrderFormatter();
    private final OrderRestorer restorer = new OrderRestorer();
    private final OrderDisplaySettings displaySettings = new OrderDisplaySettings();
    private final List<Crew> crews = new ArrayList<>();
    private List<OrdersHistoryItem> items;
    private OrdersHistoryItem selectedItem;
    private OrdersHistoryItem startItem;
    private Integer historyFilter;
    private Location driverLocation;

    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    // ---- the history list ----

    /** Only this client's orders; null for the current client's. */
    public void setHistoryFilter(Integer clientId) {
        historyFilter = clientId;
    }

    /** Loads the history, newest first and at most the company's orders count, and keeps it. */
    public Single<List<OrdersHistoryItem>> loadHistory() {
        return Single.fromCallable(() -> {
            ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
            int clientId = historyFilter != null ? historyFilter : client != null ? client.getId() : 0;
            List<OrdersHistoryItem> history = OrdersHistoryApi.fetchOrdersHistory(
                    TaxophoneApiParamsKeeper.getOrdersHistoryRequest(), false,
                    LanguageManager.getInstance().getLanguageCode(TaxophoneApplication.instance()), clientId);
            List<OrdersHistoryItem> sorted = history != null ? new ArrayList<>(history) : new ArrayList<>();
            Collections.sort(sorted, formatter.finishTimeComparator());
            int count = displaySettings.getOrdersCount();
            items = count > 0 && sorted.size() > count ? new ArrayList<>(sorted.subList(0, count)) : sorted;
            return items;
        });
    }

    /** Null before the history is loaded and after clearItems. */
    public List<OrdersHistoryItem> getItems() {
        return items;
    }

    /** Never null. */
    public List<OrdersHistoryItem> getOrders() {
        return items != null ? items : new ArrayList<>();
    }

    public void setItems(List<OrdersHistoryItem> items) {
        this.items = items;
    }

    public void saveItems(List<OrdersHistoryItem> items) {
        this.items = items;
    }

    public void clearItems() {
        items = null;
    }

    public void removeItem(OrdersHistoryItem item) {
        if (items != null) {
            items.remove(item);
        }
    }

    /**
     * The stored item: the list is the only store, and the screen takes the row out of it itself
     * once it has found the row (updateHistoryList), so the list is left as it is; true when the
     * item is there.
     */
    public Single<Boolean> deleteItem(OrdersHistoryItem item) {
        return Single.fromCallable(() -> items != null && items.contains(item));
    }

    /** Deletes the order from the history on the server. */
    public Completable deleteOrder(OrdersHistoryItem item) {
        return Completable.fromAction(() ->
                OrdersHistoryApi.deleteOrderFromHistory(TaxophoneApiParamsKeeper.deleteOrderFromHistoryRequest(), item));
    }

    // ---- the order shown ----

    public void setSelectedItem(OrdersHistoryItem item) {
        selectedItem = item;
    }

    public OrdersHistoryItem getSelectedHistoryItem() {
        return selectedItem;
    }

    /** Opens the history screen straight on this order. */
    public void setSelectedHistoryItem(OrdersHistoryItem item) {
        selectedItem = item;
        startItem = item;
    }

    public void setCurrentHistoryItem(OrdersHistoryItem item) {
        startItem = item;
    }

    /** The order the history screen opens on; null to open the list. */
    public OrdersHistoryItem getStartItem() {
        return startItem;
    }

    /** The full state of the order, which the history list only sums up. */
    public Single<OrderForStateResponse> loadDetails(OrdersHistoryItem item) {
        return OrderStateFetcher.loadOrderStateById(item.getOrderId());
    }

    /** Puts what the state tells (the track) on the item. */
    public Single<OrderForStateResponse> applyOrderState(OrderForStateResponse response, OrdersHistoryItem item) {
        return Single.fromCallable(() -> {
            if (response.getOrderTrack() != null && !response.getOrderTrack().isEmpty()) {
                item.setOrderTrack(response.getOrderTrack());
            }
            return response;
        });
    }

    /** Gives the item its details (route ends and fare), which marks them loaded. */
    public void markDetailsLoaded(OrdersHistoryItem item) {
        OrdersHistoryDetails details = new OrdersHistoryDetails();
        if (item.getDepartureAddress() != null) {
            details.setOrigin(item.getDepartureAddress().getTitle());
        }
        if (item.getArrivalAddress() != null) {
            details.setDestination(item.getArrivalAddress().getTitle());
        }
        if (item.getCrewGroup() != null && item.getCrewGroup().getId() != null) {
            details.setCrewTypeId(item.getCrewGroup().getId());
        }
        item.setHistoryItemDetails(details);
    }

    public void release() {
        selectedItem = null;
        startItem = null;
        historyFilter = null;
    }

    public void clear() {
        release();
        items = null;
        crews.clear();
        driverLocation = null;
    }

    // ---- crews ----

    public boolean hasCrew(Crew crew) {
        return crews.contains(crew);
    }

    /** The known crew equal to the given one, or the given one when unknown. */
    public Crew findCrew(Crew crew) {
        int index = crews.indexOf(crew);
        return index >= 0 ? crews.get(index) : crew;
    }

    public void saveCrew(Crew crew) {
        crews.remove(crew);
        crews.add(crew);
    }

    public void removeCrew(Crew crew) {
        crews.remove(crew);
    }

    public Single<Boolean> deleteCrew(Crew crew) {
        return Single.fromCallable(() -> crews.remove(crew));
    }

    /** The driver's position the chat last sent. */
    public void saveLocation(Location location) {
        driverLocation = location;
    }

    public Location getDriverLocation() {
        return driverLocation;
    }

    public ClientInfo getCurrentUser() {
        return ClientInfoRepository.getInstance().getCurrentClient();
    }

    /** Null for an unknown crew type. */
    public String getCrewTypeName(int crewTypeId) {
        CrewType crewType = CrewTypeManager.getInstance().getCrewTypeById(crewTypeId);
        return crewType != null ? crewType.getName() : null;
    }

    // ---- texts ----

    public Date parseDate(String value) {
        return formatter.parseDate(value);
    }

    public String formatDate(Date date) {
        return formatter.formatDateTime(date);
    }

    public boolean isOrderIdVisible() {
        return displaySettings.isOrderIdVisible();
    }

    public String getOrderIdText(Order order) {
        return formatter.formatOrderNumber(order);
    }

    /** The history title starts with the order number where the company shows it. */
    public boolean isOrderSourceShown() {
        return displaySettings.isOrderIdVisible();
    }

    public String getOrderSource(OrdersHistoryItem item) {
        return formatter.formatOrderNumber(item);
    }

    // ---- repeating an order ----

    public boolean allowsUnrecognizedDeparture() {
        return AppFlags.isAddressWithoutCoordinatesAllowed();
    }

    public boolean allowsUnrecognizedArrival() {
        return AppFlags.isArrivalWithoutCoordinatesAllowed();
    }

    public Address toAddress(AddressInfo address) {
        return new Address(address);
    }

    /** Forward (a repeat) keeps the points in order; otherwise the route is reversed. */
    public void restoreRoute(OrdersHistoryItem item, boolean forward) {
        restorer.restoreAddresses(item, forward);
        restorer.restoreAddressFromTitle(item);
    }

    /** The client the order was made for and the bonus choice. */
    public void restoreOptions(OrdersHistoryItem item) {
        restorer.restoreClientInfo(item);
        restorer.restoreTipOptions(item);
    }

    public void restoreRequirements(OrdersHistoryItem item) {
        restorer.restoreRequirements(item);
    }

    public void restoreTariff(OrdersHistoryItem item) {
        restorer.restoreCrewType(item);
    }

    public void restorePayment(OrdersHistoryItem item) {
        restorer.restorePaymentMethod(item);
    }

    public void restoreComment(OrdersHistoryItem item) {
        if (item.getHistoryItemDetails() != null) {
            OrderManager.getInstance().getOrderDraft().setComment(item.getHistoryItemDetails().getComment());
        }
    }

    /** A repeated order is for now, whatever time the past one had. */
    public void restoreTime(OrdersHistoryItem item) {
        OrderManager.getInstance().getOrderDraft().setOrderTime(null);
    }

    // ---- feedback photos ----

    private static File photoFile(OrdersHistoryItem item, int number) {
        return new File(TaxophoneApplication.instance().getFilesDir(),
                "feedback/" + item.getOrderId() + "_" + number + ".jpg");
    }

    /** Null when the photo is not saved on the device. */
    public String getPhotoPath(OrdersHistoryItem item, int number) {
        File file = photoFile(item, number);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /** Saves the photo as JPEG; null when it cannot be written. */
    public String savePhoto(Bitmap photo, OrdersHistoryItem item, int number) {
        File file = photoFile(item, number);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            if (!photo.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                file.delete();
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            ErrorLogger.getInstance().logError(e);
            return null;
        }
    }
}
