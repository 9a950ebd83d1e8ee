/*
 * Implements an address picker widget: an embedded address editor on top, three tabs (recent,
 * favorites, map), a suggestion list and a footer button for adding a favorite. Typed titles flow
 * through an RxJava chain that resets state on an empty title, then debounces, searches
 * AddressService off the main thread and fills the list. Clicks, submits and entrance edits are
 * written either to the OrderManager draft (USUAL) or to the bound CreatedOrder (ORDER_EDIT).
 * applySelection then validates the result and notifies the SelectionListener. The flags
 * pendingSelection, fromSuggestion, suggestionsEnabled and emptyQuery, together with the
 * suggestions list indexed by adapter position, are shared by these paths. Hosts set the selection
 * type, work mode and display type before calling refreshView, and call releaseSubscriptions when
 * done.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import address.Address;
import address.Address2;
import address.AddressQuery;

import io.reactivex.MaybeSource;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import relays.ValueRelay;

import history.HistoryAddress;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

import addresses.AddressDisplayType;
import addresslist.AddressKind;
import addresslist.ListItem;

import analytics.Analytics;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.adapters.AddressSuggestionAdapter;
import ru.zenrenix.taxophone.view.view.ColoredTabLayout;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import search.AddressService;

import addressutils.AddressConfig;
import addressutils.AddressFilter;
import origin.AddressOrigin;
import addressutils.AddressTextUtils;

import app.order.OrderManager;

import flags.AppFlags;

import route.RoutePoint;

/**
 * Address editor with a tabbed list of suggested, recent and favorite addresses.
 */
public class AddressSuggestionsView extends BaseView implements TabLayout.OnTabSelectedListener
{
    /**
     * Shown in place of the recycler when a search returns zero results; updateSuggestions toggles
     * the two views against each other.
     */
    private TextView noAddressesText;
    private RecyclerView recycler;
    /**
     * Kept so the previous listener can be removed before a new one is added in showAddressList,
     * and removed again on detach.
     */
    private RecyclerView.OnScrollListener scrollListener;

    private EditAddressView addressView;
    private ColoredTabLayout tabs;
    private FooterButtonView addFavoriteButton;

    /**
     * Replaced by a new instance in showAddressList and initEmptyAdapter. updateSuggestions and
     * onSuggestionClicked reuse whichever instance is current, so one of those two methods must
     * have run before the first search result or click arrives.
     */
    private AddressSuggestionAdapter adapter;
    /**
     * Null until set by a setter or a tab. While it is null, refreshView calls loadSavedAddresses,
     * which picks the tab from the favorites it loads.
     */
    private DisplayType displayType;
    /**
     * Point being edited. onTitleTyped and several switch statements dereference it without a null
     * check, so setSelectionType must be called before the user types or a suggestion is clicked.
     */
    private AddressKind selectionType;
    private FavoriteListener favoriteListener;
    private SelectionListener listener;
    /**
     * Consulted only in ORDER_EDIT. When it is null there, every write and read aimed at the
     * edited order is skipped.
     */
    private CreatedOrder updatedOrder;
    /**
     * Every stream subscription is added here so releaseSubscriptions can end them together.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Handle for the current submit chain, so each resubscription in refreshView can remove (and
     * thereby dispose) the previous chain first.
     */
    private Disposable submitSubscription;
    /**
     * Addresses in the same order as the adapter's items. onSuggestionClicked reads from it by
     * adapter position, so it must be replaced together with the adapter contents.
     */
    private ArrayList<Address> suggestions;
    /**
     * Copy of the last search result. When the recent tab is revisited with text still in the
     * editor, it is restored by showCachedSuggestions; clearLists empties it.
     */
    private ArrayList<Address> cachedSuggestions;
    /**
     * Street picked from a suggestion whose source allows refinement. When fromSuggestion is also
     * set, searchAddresses narrows the next search to this street.
     */
    private Address selectedAddress;
    /**
     * Refined query built from selectedAddress. It is dropped once the normalized typed text no
     * longer contains its street.
     */
    private AddressQuery lastQuery;

    /**
     * Gates saveEntrance; entrance edits are ignored until a host enables it.
     */
    private boolean editable;
    /**
     * True while selectedAddress came from a refinable street suggestion; cleared when a
     * non-refinable street is picked or the refinement no longer matches the text.
     */
    private boolean fromSuggestion;
    /**
     * Set by a suggestion click and reset by refreshView and reload. In NEW_FAVORITE mode, recent
     * addresses load only while it is false and no new favorite exists.
     */
    private boolean selectionMade;
    /**
     * False from the moment a debounced title is accepted until results or an error arrive.
     * applySelection does nothing but clear state while it is false.
     */
    private boolean suggestionsEnabled = true;
    /**
     * Set when a suggestion is clicked, so applySelection does not also save the typed text. Every
     * exit of applySelection resets it.
     */
    private boolean pendingSelection;
    /**
     * True after the title is cleared. It lets onSuggestionsLoaded and showAddressList replace the
     * list even when the editor is not in its empty state; showAddressList consumes it.
     */
    private boolean emptyQuery;

    private WorkMode workMode = WorkMode.USUAL;
    /**
     * Epoch milliseconds of the last submit that passed passesDebounce; 0 initially, so the first
     * submit always passes.
     */
    private long lastSearchTime;

    /**
     * Editing style used by the host screen.
     */
    public enum WorkMode
    {
        /**
         * Writes go to the OrderManager draft, and the add-favorite button is available.
         */
        USUAL,
        /**
         * Writes go to updatedOrder instead of the draft; the add-favorite button is not shown.
         */
        ORDER_EDIT
    }

    /**
     * Content mode currently displayed by the suggestion list.
     */
    public enum DisplayType
    {
        /**
         * NEW_FAVORITE hides the tabs, and a clicked departure that is not a street becomes the
         * new favorite instead of an order point.
         */
        RECENT, FAVORITES, NEW_FAVORITE
    }

    /**
     * Callbacks for the favorite flow.
     */
    public interface FavoriteListener
    {
        /**
         * Called when the title is cleared; when a favorite listener is set, the recent list is
         * not reloaded.
         */
        void onFavoriteCleared();

        /**
         * Called when a non-street suggestion is clicked while picking a departure in NEW_FAVORITE
         * mode.
         */
        void onFavoriteSaved(Address2 favoriteAddress);
    }

    /**
     * Receives notifications about text edits and final address selection.
     */
    public interface SelectionListener
    {
        /**
         * Called on a suggestion click outside ORDER_EDIT, and in ORDER_EDIT after the departure
         * or arrival has been written.
         */
        void onClear();

        /**
         * The map tab passes true; applySelection passes false after a completed selection.
         */
        void onSelectionChanged(AddressKind addressKind, boolean emptyFlag);

        /**
         * Receives the trimmed title for non-departure kinds unless the service suppresses text
         * updates, and an empty string when an arrival stop is removed.
         */
        void onTextChanged(AddressKind addressKind, String text);
    }

    /**
     * Create the view and immediately bind child widgets.
     */
    public AddressSuggestionsView(Context context)
    {
        super(context);
        // The streams are wired here, before any setter can run, so the host's setters must be
        // called before the first user input reaches them.
        initViews();
    }

    /**
     * React to tab-header taps and load the matching data source.
     */
    @Override
    public void onTabSelected(TabLayout.Tab selectedTab)
    {
        // Highlights the tab through ColoredTabLayout before loading data for it; setSelectedTab
        // removes this listener so that programmatic selection does not land here.
        tabs.setTabHighlighted(selectedTab, true);
        handleTabSelection(selectedTab.getTag());
    }

    /**
     * Bold the title of the selected tab and reset the others.
     */
    private void highlightTab(int selectedIndex)
    {
        // Relies on the tab strip being the TabLayout's first child, with one ViewGroup per tab
        // whose TextView children hold the titles.
        ViewGroup tabsContainer = (ViewGroup) this.tabs.getChildAt(0);
        int tabCount = tabsContainer.getChildCount();

        for (int i = 0; i < tabCount; i++)
        {
            // For example, with index 1 the favorites title is bold and the other two are normal;
            // an index outside the tab range leaves every title normal.
            boolean selected = i == selectedIndex;
            ViewGroup tabView = (ViewGroup) tabsContainer.getChildAt(i);
            int childCount = tabView.getChildCount();

            for (int ci = 0; ci < childCount; ci++)
            {
                View childView = tabView.getChildAt(ci);
                if (childView instanceof TextView)
                {
                    ((TextView) childView).setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    /**
     * Load a list depending on the tab tag.
     */
    private void handleTabSelection(Object tabTag)
    {
        // Tabs without a tag, or with an empty tag, are ignored; unknown tags fall through the
        // switch and do nothing.
        if (tabTag == null || TextUtils.isEmpty(tabTag.toString()))
        {
            return;
        }

        String tag = tabTag.toString();
        // The same empty bundle is passed to each analytics event below.
        Bundle params = new Bundle();
        // These tag strings must match the tags passed to tabs.initTabs in setupTabs.
        switch (tag)
        {
            // The map tab changes neither displayType nor the list; it tells the listener with
            // emptyFlag true and leaves the next step to the host.
            case "map":
                AddressService.getInstance().setMapSearchActive(true);
                if (listener != null)
                {
                    listener.onSelectionChanged(selectionType, true);
                }
                hideKeyboard(addressView);
                addFavoriteButton.setVisibility(View.GONE);
                Analytics.getInstance().onMapTabOpened();
                Analytics.getInstance().logEvent("on_map_search_tab_select", params);
                break;
            case "recent":
                displayType = DisplayType.RECENT;
                // displayType is set before refreshView so that it loads the recent branch.
                refreshView();
                hideKeyboard(addressView);
                highlightTab(0);
                // Called with false here and with true in the favorites branch, which shows the
                // button only in USUAL mode.
                ViewAnimations.fadeVisibilityGone(addFavoriteButton, false, null);
                addressView.setVisibility(VISIBLE);
                Analytics.getInstance().logEvent("on_search_tab_select", params);
                break;
            case "favorite":
                displayType = DisplayType.FAVORITES;
                refreshView();
                hideKeyboard(addressView);
                Analytics.getInstance().onFavoritesTabOpened();
                highlightTab(1);
                // onAddFavoriteClicked ignores non-USUAL modes, so the button is only faded in for
                // USUAL.
                if (workMode == WorkMode.USUAL)
                {
                    ViewAnimations.fadeVisibilityGone(addFavoriteButton, true, null);
                }
                // The editor is hidden while favorites are listed; applyDisplayState applies the
                // same rule.
                addressView.setVisibility(GONE);
                Analytics.getInstance().logEvent("on_favorite_tab_select", params);
                break;
        }
    }

    /**
     * Drop both current and cached suggestion collections.
     */
    private void clearLists()
    {
        // Null or already empty lists are skipped. Both lists are cleared in place, so a later
        // showCachedSuggestions finds nothing to restore.
        if (cachedSuggestions != null && !cachedSuggestions.isEmpty())
        {
            cachedSuggestions.clear();
        }

        if (suggestions != null && !suggestions.isEmpty())
        {
            suggestions.clear();
        }
    }

    /**
     * Show the last search result again.
     */
    private void showCachedSuggestions()
    {
        // With nothing cached, the list stays as it is.
        if (cachedSuggestions == null || cachedSuggestions.isEmpty())
        {
            return;
        }

        // suggestions gets its own copy, so later changes to it leave the cache intact, and its
        // order matches listItems so that positions line up.
        suggestions = new ArrayList<>(cachedSuggestions);
        ArrayList<ListItem> listItems = new ArrayList<>();
        for (Address address : cachedSuggestions)
        {
            listItems.add(new ListItem(address));
        }

        // The editor's pending address and focus are set before the list is swapped.
        applyDisplayState();
        recycler.setVisibility(GONE);
        if (adapter != null)
        {
            adapter.setAddresses(listItems);
            adapter.notifyDataSetChanged();
        }
        // The recycler is hidden while the adapter data changes and shown again afterwards.
        recycler.setVisibility(VISIBLE);

        // Rebinding keeps clicks working if the adapter was replaced.
        bindSuggestionClicks();
    }

    /**
     * Attach click handlers for suggestion list items.
     */
    private void bindSuggestionClicks()
    {
        // Each new adapter instance starts without a click listener, so this runs after every
        // adapter creation.
        adapter.setOnItemClickListener(this::onSuggestionClicked);
    }

    /**
     * Save the typed text as the address when no suggestion was picked.
     */
    private void submitTypedAddress()
    {
        // A departure is saved only when the title is non-empty and auto-save is on; saveDeparture
        // may still skip it.
        if (selectionType == AddressKind.DEPARTURE)
        {
            if (!TextUtils.isEmpty(addressView.getAddressTitle()) && AppFlags.isAutoSaveEnabled())
            {
                saveDeparture(new Address(addressView.getAddressTitle().trim()));
            }
        }
        else if (selectionType == AddressKind.ARRIVAL)
        {
            RoutePoint addr = null;
            // In draft mode the auto-save flag decides; otherwise the arrival-save flag does. Both
            // also require a non-empty title.
            if (OrderManager.getInstance().isDraftMode())
            {
                if (AppFlags.isAutoSaveEnabled() && !TextUtils.isEmpty(addressView.getAddressTitle()))
                {
                    addr = new RoutePoint();
                }
            }
            else if (AppFlags.isArrivalSaveEnabled() && !TextUtils.isEmpty(addressView.getAddressTitle()))
            {
                addr = new RoutePoint();
            }
            // The new point carries only the trimmed title and the "search" source; saveArrival
            // decides whether it goes to the draft or the edited order.
            if (addr != null)
            {
                addr.setSource("search");
                addr.setTitle(addressView.getAddressTitle().trim());
                saveArrival(addr);
            }
        }
    }

    /**
     * Subscribe to address submits from the editor.
     */
    private void subscribeAddressSubmit()
    {
        // Removing the old handle from the composite disposes it, so only one submit chain stays
        // active across repeated refreshView calls.
        if (submitSubscription != null)
        {
            subscriptions.remove(submitSubscription);
        }
        // Submits go through the one-second gate, then the suitability filter, then empty titles
        // are mapped to a blank address before being committed. Errors are passed to the logger.
        Disposable rxEvent = addressView.getAddressSubmitObservable().filter(this::passesDebounce).filter(this::filterSuggestion).map(AddressSuggestionsView::withDefaultTitle).subscribe(this::onAddressSubmitted, AddressSuggestionsView::logError);
        submitSubscription = rxEvent;
        subscriptions.add(rxEvent);
    }

    /**
     * Subscribe to debounced title input and query the address service.
     */
    private void subscribeTitleChanges()
    {
        // Every trimmed title first reaches onTitleChanged, then only titles that stay unchanged
        // for 500 ms, differ from the previous one and reach the minimum length go on. On the main
        // thread the editor marks the search as started and shows progress, and switchMapSingle
        // drops an older search when a newer title arrives. For example, typing "Len" and then
        // "Lenin" within 500 ms searches only "Lenin". Errors become an empty list; results then
        // have the current street removed, stop the progress indicator and fill the list.
        Disposable rxEvent = addressView.getAddressTitleObservable().onBackpressureLatest().map(String::trim).doOnNext(this::onTitleChanged).debounce(500L, TimeUnit.MILLISECONDS).distinctUntilChanged().filter(AddressSuggestionsView::isLongEnough).observeOn(AndroidSchedulers.mainThread()).doOnNext(this::onTitleTyped).doOnNext(this::showLoading).switchMapSingle(this::searchAddresses).onErrorReturn(AddressSuggestionsView::emptyListOnError).doOnNext(this::removeCurrentAddress).doOnNext(this::onSuggestionsEmpty).subscribe(this::updateSuggestions, this::onSuggestionError);
        subscriptions.add(rxEvent);
    }

    /**
     * Reset the search state when the title is cleared and report the new text.
     */
    private void onTitleChanged(String title)
    {
        // Runs for each keystroke, before the debounce, so clearing the field resets state without
        // delay.
        AddressService service = AddressService.getInstance();
        if (TextUtils.isEmpty(title))
        {
            // An empty title marks the service query empty and clears its results. The list then
            // falls back to the favorite listener when one is set, or to recent addresses
            // otherwise.
            service.setQueryEmpty(true);
            service.clearResults();
            emptyQuery = true;
            if (favoriteListener != null)
            {
                favoriteListener.onFavoriteCleared();
            }
            else
            {
                loadRecent();
            }
            addressView.setProgressBarAndFlagIconVisibility(false);
        }
        else
        {
            service.setQueryEmpty(false);
            emptyQuery = false;
        }

        // Departure edits are never reported; the other kinds are reported unless the service
        // suppresses text updates.
        if (listener != null && selectionType != AddressKind.DEPARTURE && !service.isTextUpdateSuppressed())
        {
            listener.onTextChanged(selectionType, title);
        }
    }

    /**
     * Tell the user that entrance information is required before continuing.
     */
    private void showEntranceRequired()
    {
        // The entrance label is extended with the comment label when the timer is enabled, and the
        // result is formatted into the warning text.
        String entrance = getContext().getString(R.string.address_editable_entrance);
        if (OrderManager.getInstance().isTimerEnabled())
        {
            entrance = entrance + ", " + getContext().getString(R.string.address_editable_entrance_comment);
        }
        String message = getContext().getString(R.string.entrance_required_warning, entrance);
        showToast(message);
    }

    /**
     * Propagate entrance edits back into the current destination model.
     */
    private void subscribeEntranceChanges()
    {
        // Repeated identical entrance texts are dropped before saveEntrance runs on the main
        // thread.
        Disposable rxEvent = addressView
                .getEntranceChangeObservable()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::saveEntrance, AddressSuggestionsView::logEntranceError);
        subscriptions.add(rxEvent);
    }

    /**
     * Prepare an empty adapter before the first search result arrives.
     */
    private void initEmptyAdapter()
    {
        // Used when the recent tab shows text but has no cache, so that updateSuggestions and
        // click binding have an adapter to work with.
        adapter = new AddressSuggestionAdapter();
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.setAddresses(new ArrayList<>());
        adapter.notifyDataSetChanged();
        recycler.setAdapter(adapter);
        recycler.setVisibility(VISIBLE);
    }

    /**
     * React to entrance submit events and apply the already selected address.
     */
    private void subscribeEntrySubmit()
    {
        // onEntranceChanged may save the typed departure before onEntrySubmitted decides whether
        // to apply the selection.
        Disposable rxEvent = addressView
                .getEntranceSubmitObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onEntranceChanged)
                .subscribe(this::onEntrySubmitted, ErrorLogger.getInstance()::logError);
        subscriptions.add(rxEvent);
    }

    /**
     * Build the three top tabs used by the address picker.
     */
    private void setupTabs()
    {
        // Labels, tags and icons are parallel arrays: index 0 is recent, 1 is favorite and 2 is
        // map. highlightTab and setSelectedTab rely on these indices, and handleTabSelection on
        // these tag strings.
        String[] labels = new String[3];
        labels[0] = getContext().getResources().getString(R.string.addresses_tabs_title_search);
        labels[1] = getContext().getResources().getString(R.string.select_crew_view_tab_favorite);
        labels[2] = getContext().getResources().getString(R.string.select_address_from_map_label);

        String[] tags = {"recent", "favorite", "map"};
        Drawable[] icons = {
                ContextCompat.getDrawable(getContext(), R.drawable.ic_history),
                ContextCompat.getDrawable(getContext(), R.drawable.icon_favorites),
                ContextCompat.getDrawable(getContext(), R.drawable.ic_nearest)
        };

        tabs.initTabs(labels, tags, icons);
        // The listener is registered only after the tabs exist.
        tabs.addOnTabSelectedListener(this);
    }

    /**
     * Warn the user that the departure text could not be resolved into a real address.
     */
    private void showUnrecognizedDeparture()
    {
        // Newlines are stripped from the label so that it fits inline in the formatted warning.
        String departure = getContext().getString(R.string.departure_address);
        departure = departure.replace("\n", "").trim();
        String errorMessage = getContext().getString(R.string.unrecognized_address);
        String alertMessage = String.format(errorMessage, departure);
        showToast(alertMessage);
    }

    /**
     * Apply the current address-filtering policy to provider items.
     */
    private List<HistoryAddress> filterAddresses(List<HistoryAddress> in)
    {
        // The flag is computed once per list; each item is then kept only if
        // AddressFilter.isAllowed accepts it with that flag and false.
        final boolean isFilter = isAddressFilterEnabled();
        ArrayList<HistoryAddress> out = new ArrayList<>();
        for (HistoryAddress addr : in)
        {
            if (AddressFilter.isAllowed(addr, isFilter, false))
            {
                out.add(addr);
            }
        }
        return out;
    }

    /**
     * Warn the user that the arrival text could not be resolved into a real address.
     */
    private void showUnrecognizedArrival()
    {
        String arrival = getContext().getString(R.string.arrival_address);
        arrival = arrival.replace("\n", "").trim();
        String errorMessage = getContext().getString(R.string.unrecognized_address);
        String alertMessage = String.format(errorMessage, arrival);
        showToast(alertMessage);
    }

    /**
     * Null-safe emptiness check.
     */
    private boolean isEmptyList(final List<HistoryAddress> favorites)
    {
        // Used as a Maybe filter in loadSavedAddresses: only a null or empty favorites list lets
        // the recent fallback run.
        return favorites == null || favorites.isEmpty();
    }

    /**
     * Store the address as the order's departure unless it is already set.
     */
    private void saveDeparture(final Address address)
    {
        // The address is wrapped with the "search" source before it is stored.
        Address2 newAddress = new Address2(address, "search");
        boolean allowed = AppFlags.isSaveAllowed();
        boolean isValid = !newAddress.isUnset();
        // The address is stored when the save flag allows it or when it is set; an unset address
        // with the flag off is dropped.
        if (allowed || isValid)
        {
            Address2 destAddress = OrderManager.getInstance().getDestinationAddress();
            // The write is skipped when the address equals the current one; slot 0 of the draft
            // holds the departure.
            if (!(destAddress != null && destAddress.equals(newAddress)))
            {
                OrderManager.getInstance().getOrderDraft().setAddress(0, newAddress);
            }
        }
    }

    /**
     * The order manager's point as a route point for the editor; null stays null.
     */
    private static RoutePoint toRoutePoint(Address2 address)
    {
        // The address's confirmed flag is carried into the new point.
        return address != null ? new RoutePoint(new Address(address, address.isConfirmed())) : null;
    }

    /**
     * Small convenience wrapper for short validation toasts.
     */
    private void showToast(String message)
    {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Persist the arrival address into the active draft or the edited order.
     */
    private void saveArrival(final RoutePoint address)
    {
        // In draft mode an empty address is dropped unless the save flag allows it.
        boolean isAllowed = OrderManager.getInstance().isDraftMode();
        if (isAllowed && !AppFlags.isSaveAllowed() && address.isEmptyAddress())
        {
            return;
        }

        if (workMode == WorkMode.USUAL)
        {
            // USUAL inserts the point into the draft at the selected index.
            int index = OrderManager.getInstance().getSelectedIndex();
            OrderManager.getInstance().getOrderDraft().insertAddress(address, index);
        }
        else if (workMode == WorkMode.ORDER_EDIT)
        {
            if (updatedOrder != null)
            {
                // ORDER_EDIT replaces the stop at the edited order's current stop index; a null
                // order means nothing is written.
                int arrivalIndex = updatedOrder.getCurrentStopIndex();
                updatedOrder.setStop(address, arrivalIndex);
            }
        }
    }

    /**
     * Inflate child views and wire the reactive editor.
     */
    private void initViews()
    {
        // suggestions is never null from here on, so the size check in onSuggestionClicked does
        // not need a null guard.
        suggestions = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.layout_suggested_addresses_view, this, true);
        // The views must be bound before the tabs, streams and button are set up, because those
        // steps use the fields.
        bindViews(view);
        setupTabs();
        subscribeTitleChanges();
        subscribeEntranceChanges();
        subscribeEntrySubmit();
        setupAddButton();
    }

    /**
     * Convert provider entities into list items and address models.
     */
    private void onSuggestionsLoaded(List<HistoryAddress> favorites)
    {
        // Both lists are built in the same order so that adapter positions index into suggestions.
        ArrayList<ListItem> listItems = new ArrayList<>();
        ArrayList<Address> addresses = new ArrayList<>();

        if (favorites != null && !favorites.isEmpty())
        {
            for (HistoryAddress historyAddress : favorites)
            {
                listItems.add(new ListItem(historyAddress));
                addresses.add(new Address(historyAddress));
            }
        }

        applyDisplayState();
        // suggestions is replaced only in the editor's empty state, after a cleared query, or on
        // the favorites tab. showAddressList applies the same condition to the adapter, which
        // keeps the list and its data in step.
        if (isEmptyState() || emptyQuery || displayType == DisplayType.FAVORITES)
        {
            suggestions = addresses;
        }
        showAddressList(listItems);
        bindSuggestionClicks();
    }

    /**
     * Create or refresh the recycler adapter with prepared list items.
     */
    private void showAddressList(ArrayList<ListItem> addresses)
    {
        // A new adapter is created on every call. When the condition below fails, it is not
        // attached, and the recycler keeps showing its previous adapter.
        adapter = new AddressSuggestionAdapter();
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));

        recycler.setVisibility(GONE);
        if (isEmptyState() || emptyQuery || displayType == DisplayType.FAVORITES)
        {
            adapter.setAddresses(addresses);
            adapter.notifyDataSetChanged();
            recycler.setAdapter(adapter);
        }
        recycler.setVisibility(VISIBLE);

        // The old listener is removed first so that repeated loads do not stack scroll listeners.
        recycler.removeOnScrollListener(scrollListener);
        scrollListener = new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                // Starting a drag hides the keyboard so that the list is not covered while
                // scrolling.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                {
                    hideKeyboard(addressView);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        };

        recycler.addOnScrollListener(scrollListener);
        // The cleared-query flag is used up by this one list load.
        emptyQuery = false;
    }

    /**
     * Load favorites, falling back to recent addresses when there are none.
     */
    private void loadSavedAddresses()
    {
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();

        // Favorites are filtered and shown first, and onFavoritesLoaded also picks the tab. The
        // isEmptyList filter lets the chain continue only when there are no favorites; in that
        // case recent addresses are fetched, filtered and shown. For example, zero favorites
        // selects the recent tab and shows recent addresses, while two favorites select the
        // favorites tab and end the chain there.
        Disposable rxEvent = provider.getFavorites()
                .map(this::filterAddresses)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::onFavoritesLoaded)
                .subscribeOn(Schedulers.io())
                .filter(this::isEmptyList)
                .flatMap(favorites ->
                        {
                            return fetchFavorites(provider, favorites);
                        }
                )
                .map(this::filterAddresses)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::onSuggestionsLoaded)
                .subscribe(AddressSuggestionsView::onFavoritesSaved, ErrorLogger.getInstance()::logError);

        subscriptions.add(rxEvent);
    }

    /**
     * Infer which tab should be selected from the loaded dataset.
     */
    private void updateTabFromList(List<HistoryAddress> favorites)
    {
        // displayType is changed here as a side effect, and onSuggestionsLoaded reads it right
        // after.
        int index;
        if (favorites != null && !favorites.isEmpty())
        {
            displayType = DisplayType.FAVORITES;
            index = 1;
        }
        else
        {
            displayType = DisplayType.RECENT;
            index = 0;
        }
        // setSelectedTab detaches the tab listener while it selects, so this does not trigger
        // handleTabSelection again.
        setSelectedTab(index);
    }

    /**
     * Decide which editor-field label and visibility the header should use now.
     */
    private void applyDisplayState()
    {
        // A null selection type also skips the visibility update at the end of this method.
        if (selectionType == null)
        {
            return;
        }

        OrderManager order = OrderManager.getInstance();
        switch (selectionType)
        {
            case DEPARTURE:
                RoutePoint addr;
                // The favorites tab labels the departure as a favorite; otherwise it is labeled as
                // the departure.
                AddressDisplayType type = displayType == DisplayType.FAVORITES ? AddressDisplayType.FAVORITE : AddressDisplayType.DEPARTURE;
                if (workMode == WorkMode.USUAL)
                {
                    addr = toRoutePoint(order.getDestinationAddress());
                    addressView.setPendingAddress(addr, type);
                }
                else if (workMode == WorkMode.ORDER_EDIT)
                {
                    if (updatedOrder != null)
                    {
                        addr = updatedOrder.getDeparture();
                        addressView.setPendingAddress(addr, type);
                    }
                }

                // In NEW_FAVORITE mode the editor does not take focus on resume.
                if (displayType == DisplayType.NEW_FAVORITE)
                {
                    addressView.setFocusOnResume(false);
                    addressView.setFocusEntranceFirst(false);
                }
                else
                {
                    addressView.setFocusOnResume(true);
                    addressView.setFocusEntranceFirst(false);
                }
                break;
            case ARRIVAL:
                if (workMode == WorkMode.USUAL)
                {
                    // The pending address is the draft stop at the selected index, labeled ARRIVAL
                    // when it is the last stop and STOP otherwise. For example, with 3 stops,
                    // index 2 gives ARRIVAL and index 1 gives STOP.
                    int index = order.getSelectedIndex();
                    RoutePoint arrivalAddress = order.getOrderDraft().getAddress(index);
                    if (!hasNextStop())
                    {
                        addressView.setPendingAddress(arrivalAddress, AddressDisplayType.ARRIVAL);
                    }
                    else
                    {
                        addressView.setPendingAddress(arrivalAddress, AddressDisplayType.STOP);
                    }
                    addressView.setFocusOnResume(true);
                    addressView.setFocusEntranceFirst(false);
                }
                else if (workMode == WorkMode.ORDER_EDIT)
                {
                    if (updatedOrder != null)
                    {
                        // ORDER_EDIT uses the edited order's current stop with the same last-stop
                        // rule; without an order, only the focus is set.
                        int arrivalIndex = updatedOrder.getCurrentStopIndex();
                        RoutePoint arrivalAddress = updatedOrder.getStop(arrivalIndex);
                        if (!hasNextStop())
                        {
                            addressView.setPendingAddress(arrivalAddress, AddressDisplayType.ARRIVAL);
                        }
                        else
                        {
                            addressView.setPendingAddress(arrivalAddress, AddressDisplayType.STOP);
                        }
                        addressView.setFocusOnResume(true);
                        addressView.setFocusEntranceFirst(false);
                    }
                    else
                    {
                        addressView.setFocusOnResume(true);
                        addressView.setFocusEntranceFirst(false);
                    }
                }
                else
                {
                    addressView.setFocusOnResume(true);
                    addressView.setFocusEntranceFirst(false);
                }
                break;
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                // The entrance-in-focus mode always reads from the order manager, whatever the
                // work mode, and puts the entrance field first.
                addr = toRoutePoint(order.getDestinationAddress());
                addressView.setPendingAddress(addr, AddressDisplayType.DEPARTURE);
                addressView.setFocusEntranceFirst(true);
                break;
        }

        // NEW_FAVORITE leaves the editor's visibility unchanged.
        if (displayType == DisplayType.FAVORITES)
        {
            addressView.setVisibility(View.GONE);
        }
        else if (displayType == DisplayType.RECENT)
        {
            addressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Load favorite addresses into the list.
     */
    private void subscribeFavorites()
    {
        // Unlike loadSavedAddresses, this path has no recent fallback, and the tab stays as it is.
        Disposable rxEvent = SavedAddressesProvider.getInstance().getFavorites()
                .map(this::filterAddresses)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSuggestionsLoaded, ErrorLogger.getInstance()::logError);
        subscriptions.add(rxEvent);
    }

    /**
     * Configure the footer button shown in favorite-selection mode.
     */
    private void setupAddButton()
    {
        addFavoriteButton.setText(R.string.favorite_addr_activity_new_addr_add);
        // Clicks are ignored outside USUAL mode; see onAddFavoriteClicked.
        addFavoriteButton.setClickListener(this::onAddFavoriteClicked);
    }

    /**
     * Load recent addresses into the list.
     */
    private void loadRecent()
    {
        // Used for the recent tab, after the title is cleared without a favorite listener, and in
        // NEW_FAVORITE before anything is picked.
        Disposable rxEvent = SavedAddressesProvider.getInstance().getRecent()
                .map(this::filterAddresses)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSuggestionsLoaded, ErrorLogger.getInstance()::logError);
        subscriptions.add(rxEvent);
    }

    /**
     * Find the known child views inside the inflated layout.
     */
    private void bindViews(View view)
    {
        tabs = view.findViewById(R.id.address_tabs);
        addressView = view.findViewById(R.id.edit_address_view);
        recycler = view.findViewById(R.id.suggested_addresses_recycler_view);
        noAddressesText = view.findViewById(R.id.text_view_no_addresses);
        addFavoriteButton = view.findViewById(R.id.add_favor_addr_button);
        // The button starts hidden; the tab handlers and refreshView decide when it shows.
        addFavoriteButton.setVisibility(GONE);
    }

    /**
     * Filter flag passed to the address filter for the current selection type.
     */
    private boolean isAddressFilterEnabled()
    {
        // The result is true for departures, equals the draft mode for arrivals, and is false for
        // the entrance-in-focus kind or a null kind.
        boolean isDeparture = false;
        if (selectionType != null)
        {
            switch (selectionType)
            {
                case DEPARTURE:
                    isDeparture = true;
                    break;
                case ARRIVAL:
                    isDeparture = OrderManager.getInstance().isDraftMode();
                    break;
            }
        }
        return isDeparture;
    }

    /**
     * Check whether the edited arrival is not already the last stop in the order.
     */
    private boolean hasNextStop()
    {
        boolean hasNext = false;
        OrderManager order = OrderManager.getInstance();
        if (workMode == WorkMode.USUAL)
        {
            int index = order.getSelectedIndex();
            int draftSize = order.getOrderDraft().getStopCount();
            // For example, with 3 draft stops, index 2 gives false and index 0 gives true; an
            // ORDER_EDIT view without an order also gives false.
            hasNext = index != draftSize - 1;
        }
        else if (workMode == WorkMode.ORDER_EDIT)
        {
            if (updatedOrder != null)
            {
                int index = updatedOrder.getCurrentStopIndex();
                hasNext = index != updatedOrder.getAddressCount() - 1;
            }
        }
        return hasNext;
    }

    /**
     * Commit one suggestion into the edited address and move the flow forward.
     */
    private void onSuggestionClicked(int position)
    {
        // Service search is switched off before anything else, including when the position check
        // below returns early.
        AddressService.getInstance().setSearchEnabled(false);
        if (listener != null && workMode != WorkMode.ORDER_EDIT)
        {
            listener.onClear();
        }

        // pendingSelection is set even when the position turns out to be out of range, and stays
        // set until the next applySelection.
        pendingSelection = true;
        // A position past the current list, for example after suggestions were replaced without
        // rebinding the adapter, is ignored.
        if (position >= suggestions.size())
        {
            return;
        }

        selectionMade = true;
        final Address address = suggestions.get(position);
        // A street result is not committed. It is put into the editor so the user can add a house,
        // and only the three listed sources enable refinement through selectedAddress. An address
        // with a null type takes the commit branch below.
        if (address.getType() != null && address.getType().equals(Address.AddressType.STREET))
        {
            AddressOrigin.GeocoderSource itemSource = address.getSource();
            if (itemSource.equals(AddressOrigin.GeocoderSource.TAXI_MASTER) ||
                    itemSource.equals(AddressOrigin.GeocoderSource.LOCAL) ||
                    itemSource.equals(AddressOrigin.GeocoderSource.GOOGLE))
            {
                fromSuggestion = true;
                selectedAddress = address;
            }
            else
            {
                selectedAddress = null;
                fromSuggestion = false;
            }

            // The label defaults to DEPARTURE; ARRIVAL is used for arrivals and FAVORITE for a
            // departure picked in NEW_FAVORITE mode.
            AddressDisplayType type = AddressDisplayType.DEPARTURE;
            switch (selectionType)
            {
                case DEPARTURE:
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                    if (displayType == DisplayType.NEW_FAVORITE)
                    {
                        type = AddressDisplayType.FAVORITE;
                    }
                    break;
                case ARRIVAL:
                    type = AddressDisplayType.ARRIVAL;
                    break;
            }
            address.setSelected(true);
            addressView.setCurrentAddress(address, type);
            addressView.refreshView();
        }

        else
        {
            // Any other result is committed as a point with the "search" source.
            RoutePoint addr = new RoutePoint(address, "search");
            // A departure keeps the entrance already stored on the order manager's address.
            if (OrderManager.getInstance().getDestinationAddress() != null && selectionType == AddressKind.DEPARTURE)
            {
                addr.setEntrance(OrderManager.getInstance().getDestinationAddress().getEntrance());
            }

            switch (selectionType)
            {
                case DEPARTURE:
                    AddressDisplayType type = AddressDisplayType.DEPARTURE;
                    if (displayType == DisplayType.NEW_FAVORITE)
                    {
                        // In NEW_FAVORITE mode the point becomes the new favorite, the favorite
                        // listener gets it, and the list is emptied.
                        SavedAddressesProvider.getInstance().setNewFavorite(addr);
                        if (favoriteListener != null)
                        {
                            favoriteListener.onFavoriteSaved(new Address2(address, "search"));
                        }
                        type = AddressDisplayType.FAVORITE;
                        adapter.setAddresses(new ArrayList<>());
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // ORDER_EDIT writes the departure to the edited order; USUAL writes slot 0
                        // of the draft.
                        if (workMode == WorkMode.ORDER_EDIT)
                        {
                            if (updatedOrder != null)
                            {
                                updatedOrder.setDeparture(addr);
                                if (listener != null && workMode == WorkMode.ORDER_EDIT)
                                {
                                    listener.onClear();
                                }
                            }
                        }
                        else
                        {
                            OrderManager.getInstance().getOrderDraft().setAddress(0, new Address2(new Address(addr), "search"));
                        }
                    }

                    addressView.setCurrentAddress(address, type);
                    addressView.setFocusOnResume(false);
                    addressView.setFocusEntranceFirst(false);
                    addressView.refreshView();

                    // When an entrance is required, there is no promo and the entrance is not
                    // focused yet, focus moves to the entrance. The method returns without
                    // analytics or applySelection; a later entrance submit applies the selection.
                    if (OrderManager.getInstance().isEntranceRequired() && OrderManager.getInstance().hasNoPromo() && !addressView.isEntranceFocused())
                    {
                        addressView.setFocusEntranceFirst(true);
                        addressView.refreshView();
                        return;
                    }
                    break;
                case ARRIVAL:
                    saveArrival(addr);
                    addressView.setCurrentAddress(address, AddressDisplayType.ARRIVAL);
                    addressView.setFocusOnResume(false);
                    addressView.setFocusEntranceFirst(false);
                    addressView.refreshView();

                    if (listener != null && workMode == WorkMode.ORDER_EDIT)
                    {
                        listener.onClear();
                    }
                    break;
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                    // This kind always writes the draft's slot 0, whatever the work mode.
                    OrderManager.getInstance().getOrderDraft().setAddress(0, new Address2(new Address(addr), "search"));
                    addressView.setCurrentAddress(address, AddressDisplayType.DEPARTURE);
                    addressView.setFocusOnResume(false);
                    addressView.setFocusEntranceFirst(false);
                    addressView.refreshView();
                    break;
            }

            if (addr.isFavorite())
            {
                Analytics.getInstance().onFavoriteSaved();
            }

            Bundle bundle = new Bundle();
            // A point with a name is logged as a favorite pick, any other as a suggestion pick.
            if (addr.getName() != null && !addr.getName().isEmpty())
            {
                Analytics.getInstance().logEvent("on_favorite_address_select", bundle);
            }
            else
            {
                Analytics.getInstance().logEvent("on_suggested_address_select", bundle);
            }

            // pendingSelection is still true here, so applySelection does not also save the typed
            // text.
            applySelection();
        }
    }

    /**
     * Drop repeated submits that arrive too close together.
     */
    private boolean passesDebounce(Address address) throws Exception
    {
        long now = new Date().getTime();
        long diff = now - lastSearchTime;
        // Submits more than 1000 ms apart pass. For example, with a submit at t, another at t+800
        // is dropped and one at t+1200 passes; the timestamp moves only when a submit passes.
        boolean ok = diff > 1000;
        if (ok)
        {
            lastSearchTime = now;
            return true;
        }
        return false;
    }

    /**
     * Keep only entries that match the active destination policy.
     */
    private boolean filterSuggestion(Address address) throws Exception
    {
        // An unsuitable address is dropped. A suitable one with an empty title passes without the
        // isAllowed check, so that it can clear the point.
        if (AddressFilter.isSuitable(address, isAddressFilterEnabled()))
        {
            if (address.getTitle().isEmpty())
            {
                return true;
            }
            return AddressFilter.isAllowed(address, isAddressFilterEnabled(), false);
        }
        return false;
    }

    /**
     * Replace an address with an empty title by a blank address.
     */
    private static Address withDefaultTitle(Address address) throws Exception
    {
        return address.getTitle().isEmpty() ? new Address("") : address;
    }

    /**
     * Commit the address typed by the user into the correct workflow branch.
     */
    private void onAddressSubmitted(Address address) throws Exception
    {
        switch (selectionType)
        {
            // A departure may stop at the entrance-required step without applying the selection;
            // the entrance-in-focus kind saves the departure with no such check.
            case DEPARTURE:
                saveDeparture(address);
                if (OrderManager.getInstance().isEntranceRequired() && OrderManager.getInstance().hasNoPromo() && !addressView.isEntranceFocused())
                {
                    addressView.setFocusEntranceFirst(true);
                    return;
                }
                break;
            case ARRIVAL:
                saveArrival(new RoutePoint(address, "search"));
                break;
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                saveDeparture(address);
                break;
        }
        applySelection();
    }

    /**
     * Log errors coming from the address-submit stream.
     */
    private static void logError(Throwable error) throws Exception
    {
        ErrorLogger.getInstance().logError(error);
    }

    /**
     * Remove the already selected street from results that only refine it.
     */
    private void removeCurrentAddress(ArrayList<Address> addresses) throws Exception
    {
        // Nothing is removed while the service search is active or when the list is null.
        if (addresses == null || AddressService.getInstance().isSearchActive())
        {
            return;
        }

        // onlyCurrent stays true only when every result has a type and fromSuggestion is set, and
        // each result is a house, has a matching title, or no street is selected. An empty list
        // stays true and nothing is removed.
        boolean onlyCurrent = true;
        for (Address address : addresses)
        {
            if (address.getType() == null)
            {
                onlyCurrent = false;
                break;
            }

            if (!fromSuggestion || !address.getType().equals(Address.AddressType.HOUSE) && selectedAddress != null && !address.getTitle().equals(selectedAddress.getTitle()))
            {
                onlyCurrent = false;
                break;
            }
        }

        if (onlyCurrent)
        {
            // For example, with the selected street "Lenin st" and results [street "Lenin st",
            // house "Lenin st 5"], the street entry is removed and only the house remains. When
            // several titles match, the last one is removed.
            Address current = null;
            for (Address address : addresses)
            {
                if (selectedAddress != null && address.getTitle().equals(selectedAddress.getTitle()))
                {
                    current = address;
                }
            }
            if (current != null)
            {
                addresses.remove(current);
            }
        }
    }

    /**
     * Stop the loading indicator once search results arrive.
     */
    private void onSuggestionsEmpty(ArrayList<Address> addresses) throws Exception
    {
        // Runs for every result list, not only empty ones, and stops the progress indicator.
        addressView.showProgressAndIcon(false, true);
    }

    /**
     * Apply successful search results to the list and cached screen state.
     */
    private void updateSuggestions(ArrayList<Address> addresses) throws Exception
    {
        // Searching is marked finished even for a null result, so that applySelection is no longer
        // blocked.
        suggestionsEnabled = true;
        if (addresses == null)
        {
            return;
        }

        // suggestions holds the emitted list itself and the cache holds a copy, so clearing one
        // leaves the other untouched.
        suggestions = addresses;
        cachedSuggestions = new ArrayList<>(addresses);

        ArrayList<ListItem> listItems = new ArrayList<>();
        for (Address address : addresses)
        {
            listItems.add(new ListItem(address));
        }

        // Only the recent and new-favorite modes redraw the list; in other modes just the fields
        // above are updated.
        if (displayType == DisplayType.RECENT || displayType == DisplayType.NEW_FAVORITE)
        {
            adapter.setAddresses(listItems);
            recycler.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // An empty result swaps the recycler for the no-addresses text.
            if (listItems.size() == 0)
            {
                recycler.setVisibility(GONE);
                noAddressesText.setVisibility(VISIBLE);
            }
            else
            {
                recycler.setVisibility(VISIBLE);
                noAddressesText.setVisibility(GONE);
            }
        }
    }

    /**
     * Surface failures coming from the suggestion source.
     */
    private void onSuggestionError(Throwable error) throws Exception
    {
        // The search flag is restored and the progress indicator stopped so that the editor is not
        // left waiting.
        suggestionsEnabled = true;
        addressView.showProgressAndIcon(false, true);
        ErrorLogger.getInstance().logError(error);
    }

    /**
     * Allow searching only after the configured minimum query length has been reached.
     */
    private static boolean isLongEnough(String title) throws Exception
    {
        // For example, with a minimum of 3, "ab" is dropped and "abc" is searched.
        return title.length() >= AddressConfig.getMinQueryLength();
    }

    /**
     * Hold back suggestions and clear a stale subtitle while typing.
     */
    private void onTitleTyped(String title) throws Exception
    {
        // Selection stays blocked until this search reports back through updateSuggestions or
        // onSuggestionError.
        suggestionsEnabled = false;
        AddressService.getInstance().setSearchEnabled(false);
        RoutePoint inputAddress;
        // A departure is compared with the order manager's address, any other kind with the draft
        // stop at the selected index. The subtitle is cleared when the typed title differs from
        // the stored one.
        if (selectionType.equals(AddressKind.DEPARTURE))
        {
            inputAddress = toRoutePoint(OrderManager.getInstance().getDestinationAddress());
        }
        else
        {
            int index = OrderManager.getInstance().getSelectedIndex();
            inputAddress = OrderManager.getInstance().getOrderDraft().getAddress(index);
        }

        if (inputAddress != null && inputAddress.getTitle() != null && !inputAddress.getTitle().equals(title))
        {
            addressView.setSubtitle("");
        }
    }

    /**
     * Show a progress indicator while a search request is in flight.
     */
    private void showLoading(String title) throws Exception
    {
        addressView.showProgressAndIcon(true, false);
    }

    /**
     * Collapse errors from the address stream into an empty suggestion list.
     */
    private static ArrayList<Address> emptyListOnError(final Throwable error) throws Exception
    {
        // Replaces an error in the outer title chain with one empty list.
        return new ArrayList<>();
    }

    /**
     * Choose the straight search path or a subtitle-refined search path and execute it.
     */
    private SingleSource<ArrayList<Address>> searchAddresses(String query) throws Exception
    {
        String title = AddressTextUtils.normalize(query);
        // For example, with a refinement for street "Lenin", typing "Pushkin 3" drops the
        // refinement and searches plain text again.
        if (lastQuery != null && !title.contains(lastQuery.getStreet()))
        {
            fromSuggestion = false;
            lastQuery = null;
        }

        // The refined search uses the selected street, or the formatted entrance when the street
        // name is empty, plus the selected title and any house that extractHouse finds in the
        // text. The street is also shown as the editor's subtitle.
        if (selectedAddress != null && fromSuggestion)
        {
            String street = selectedAddress.getStreetName();
            boolean isStreetEmpty = TextUtils.isEmpty(street);
            if (isStreetEmpty)
            {
                street = AddressTextUtils.formatAddress(selectedAddress.getEntrance());
            }
            lastQuery = new AddressQuery();
            lastQuery.setStreet(street);
            lastQuery.setName(selectedAddress.getTitle());
            String house = AddressTextUtils.extractHouse(title);
            if (house != null && !house.isEmpty())
            {
                lastQuery.setHouse(house);
            }
            addressView.setSubtitle(street);
            return AddressService.getInstance()
                    .search(null, lastQuery, selectionType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(AddressSuggestionsView::emptyListOnRefinedSearchError);
        }

        // Both search paths run on the io scheduler, deliver on the main thread and turn their own
        // errors into an empty list, so a failed search does not reach the outer chain.
        return AddressService.getInstance()
                .search(title, null, selectionType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(AddressSuggestionsView::emptyListOnSearchError);
    }

    /**
     * Map address-search failures to an empty suggestion list.
     */
    private static ArrayList emptyListOnSearchError(Throwable throwable) throws Exception
    {
        return new ArrayList<>();
    }

    /**
     * Map refined-search failures to an empty suggestion list.
     */
    private static ArrayList emptyListOnRefinedSearchError(Throwable throwable) throws Exception
    {
        return new ArrayList<>();
    }

    /**
     * Store the edited entrance on the correct destination model.
     */
    private void saveEntrance(String text) throws Exception
    {
        // Arrival entrances, and any entrance while the view is not editable, are ignored.
        if (selectionType == AddressKind.ARRIVAL || !editable)
        {
            return;
        }

        // A missing target is replaced by a new point tagged "search", stored as the new favorite
        // in NEW_FAVORITE and handed to the order manager otherwise.
        if (displayType == DisplayType.NEW_FAVORITE)
        {
            RoutePoint address = SavedAddressesProvider.getInstance().getNewFavorite();
            if (address == null)
            {
                address = new RoutePoint();
                address.setSource("search");
                SavedAddressesProvider.getInstance().setNewFavorite(address);
            }
            address.setEntrance(text);
        }
        else
        {
            Address2 address = OrderManager.getInstance().getDestinationAddress();
            if (address == null)
            {
                address = new Address2();
                address.setSource("search");
                OrderManager.getInstance().setArrivalAddress(address);
            }
            address.setEntrance(text);
        }
        // In ORDER_EDIT the edited order's departure also gets the entrance, after the order
        // manager or new-favorite write above.
        if (workMode == WorkMode.ORDER_EDIT)
        {
            if (updatedOrder == null)
            {
                return;
            }
            RoutePoint departure = updatedOrder.getDeparture();
            if (departure != null)
            {
                departure.setEntrance(text);
                updatedOrder.updateDeparture(departure);
            }
        }
    }

    /**
     * Log entrance stream failures without interrupting the editor flow.
     */
    private static void logEntranceError(Throwable error) throws Exception
    {
        ErrorLogger.getInstance().logError(error);
    }

    /**
     * Save the typed departure when no departure is set yet.
     */
    private void onEntranceChanged(String entrance) throws Exception
    {
        // Nothing happens unless auto-save is on.
        if (!AppFlags.isAutoSaveEnabled())
        {
            return;
        }
        // The typed title is saved only when it is non-empty, both the entrance-required and
        // no-promo flags are set, and no address is stored yet.
        if (TextUtils.isEmpty(addressView.getAddressTitle()) || isDepartureIncomplete() || OrderManager.getInstance().getDestinationAddress() != null)
        {
            return;
        }
        saveDeparture(new Address(addressView.getAddressTitle().trim()));
    }

    /**
     * Apply the selection unless the entrance is empty while it is required.
     */
    private void onEntrySubmitted(String entrance) throws Exception
    {
        boolean entranceEmpty = TextUtils.isEmpty(entrance);
        // For example, when an entrance is required and the field is empty, nothing is applied;
        // when an entrance is typed or not required, the selection is applied.
        if (!entranceEmpty || !OrderManager.getInstance().isEntranceRequired())
        {
            applySelection();
        }
    }

    /**
     * Synchronize logical request tabs with the actual tab-header selection.
     */
    private void setSelectedTab(int position)
    {
        // The listener is detached so that tab.select does not call handleTabSelection, which
        // would call refreshView and from there setSelectedTab again.
        tabs.removeOnTabSelectedListener(this);
        TabLayout.Tab tab = tabs.getTabAt(position);
        switch (position)
        {
            case 0:
                if (tab != null)
                {
                    tab.select();
                }
                tabs.setTabHighlighted(tab, true);
                tabs.setTabHighlighted(tabs.getTabAt(1), false);
                tabs.setTabHighlighted(tabs.getTabAt(2), false);
                break;
            case 1:
                if (tab != null)
                {
                    tab.select();
                }
                tabs.setTabHighlighted(tab, true);
                tabs.setTabHighlighted(tabs.getTabAt(0), false);
                tabs.setTabHighlighted(tabs.getTabAt(2), false);
                // Selecting favorites also clears the service's query.
                AddressService.getInstance().setQuery(null);
                break;
            case 2:
                // The map tab is never selected here; all three tabs are only shown as
                // unhighlighted.
                tabs.setTabHighlighted(tabs.getTabAt(0), false);
                tabs.setTabHighlighted(tabs.getTabAt(1), false);
                tabs.setTabHighlighted(tabs.getTabAt(2), false);
                AddressService.getInstance().setQuery(null);
                break;
            default:
                // Any other position only reattaches the listener.
                tabs.addOnTabSelectedListener(this);
                return;
        }
        tabs.addOnTabSelectedListener(this);
    }

    /**
     * Select the matching tab and show the loaded addresses.
     */
    private void onFavoritesLoaded(List<HistoryAddress> favorites) throws Exception
    {
        // The tab is chosen first so that displayType is already FAVORITES or RECENT when
        // onSuggestionsLoaded checks it.
        updateTabFromList(favorites);
        onSuggestionsLoaded(favorites);
    }

    /**
     * Load recent addresses as a fallback for an empty favorite list.
     */
    private static MaybeSource<List<HistoryAddress>> fetchFavorites(SavedAddressesProvider provider, List<HistoryAddress> favs) throws Exception
    {
        // The favorites argument is not used; the recent list is returned as a Maybe for the
        // empty-favorites fallback.
        return provider.getRecent()
                .toMaybe()
                .subscribeOn(Schedulers.io());
    }

    /**
     * Nothing left to do once the list is shown.
     */
    private static void onFavoritesSaved(List<HistoryAddress> ignored) throws Exception
    {
        //ignore
    }

    /**
     * Prepare a favorite from the currently edited address and open the favorites editor.
     */
    private void onAddFavoriteClicked(View v)
    {
        if (workMode != WorkMode.USUAL)
        {
            return;
        }

        RoutePoint addr = null;
        OrderManager order = OrderManager.getInstance();
        if (selectionType == AddressKind.DEPARTURE)
        {
            // A departure is taken from the order manager only when one exists.
            if (order.getDestinationAddress() != null)
            {
                addr = toRoutePoint(order.getDestinationAddress());
                SavedAddressesProvider.getInstance().setNewFavorite(addr);
            }
        }
        else if (selectionType == AddressKind.ARRIVAL)
        {
            // An arrival is copied from the draft stop at the selected index.
            int index = order.getSelectedIndex();
            RoutePoint arrivalAddress = order.getOrderDraft().getAddress(index);
            if (arrivalAddress != null)
            {
                addr = new RoutePoint(arrivalAddress);
            }
        }

        // When no point is found, the provider keeps whatever new favorite it already had, and the
        // editor opens anyway.
        if (addr != null)
        {
            SavedAddressesProvider.getInstance().setNewFavorite(addr);
        }

        FavoriteAddressActivity.startInNewMode(getContext());
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_favorite_address_add", bundle);
    }

    /**
     * Check whether the full suggestion list may be shown for the current editor state.
     */
    private boolean isEmptyState()
    {
        // The result is true only when the title has not changed and is either empty or backed by
        // a stored point for that kind. For example, with an unchanged departure title "abc" and
        // no draft departure, it is false; an empty, unchanged title gives true.
        boolean titleEmpty = TextUtils.isEmpty(addressView.getEditAddressText());
        boolean titleChanged = addressView.isTitleChanged();

        ActiveOrder draft = OrderManager.getInstance().getOrderDraft();
        if (selectionType == AddressKind.DEPARTURE || selectionType == AddressKind.DEPARTURE_ENTRANCE_IN_FOCUS)
        {
            return !(titleChanged || !titleEmpty && draft.getDepartureAddress() == null);
        }
        else if (selectionType == AddressKind.ARRIVAL)
        {
            return !(titleChanged || !titleEmpty && draft.getArrivalAddress() == null);
        }
        else
        {
            return !(titleChanged || !titleEmpty);
        }
    }

    /**
     * Return {@code true} unless both the driver and no-promo flags of the order are set.
     */
    private boolean isDepartureIncomplete()
    {
        OrderManager order = OrderManager.getInstance();
        // True unless both isEntranceRequired and hasNoPromo are set.
        return !order.isEntranceRequired() || !order.hasNoPromo();
    }

    /**
     * Let the editor restore its text watchers.
     */
    public void collapseEditor()
    {
        // refreshView calls this for the recent tab in USUAL mode.
        addressView.restoreWatchers();

    }

    /**
     * Move focus to the title editor.
     */
    public void resetEditor()
    {
        addressView.focusTitleLater();
    }

    /**
     * Clear all editor fields.
     */
    public void expandEditor()
    {
        addressView.clearFields();
    }

    /**
     * Request focus on the entrance field before title focus.
     */
    public void markEntranceFocus()
    {
        addressView.setFocusEntranceFirst(true);
    }

    /**
     * Nothing to do for this tab event.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab)
    {
        // ignore
    }

    /**
     * Clear the selected appearance of the given tab.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab reselectedTab)
    {
        // Clear selection
        tabs.setTabHighlighted(reselectedTab, false);
    }

    /**
     * Reload the recent list and subscribe to title changes again.
     */
    public void reload()
    {
        // Each call adds another title chain to subscriptions alongside any existing one, and
        // resets selectionMade before the recent load.
        selectionMade = false;
        loadRecent();
        subscribeTitleChanges();
    }

    /**
     * Refresh whatever dataset is appropriate for the current {@link DisplayType}.
     */
    @Override
    public void refreshView()
    {
        // With no display type, loadSavedAddresses chooses between favorites and recent.
        if (displayType == null)
        {
            loadSavedAddresses();
        }
        else
        {
            switch (displayType)
            {
                case RECENT:
                    if (workMode == WorkMode.USUAL)
                    {
                        collapseEditor();
                    }

                    applyDisplayState();
                    // An empty editor shows recent addresses, text with a cache restores the
                    // cache, and text without a cache gets an empty adapter that waits for the
                    // search.
                    if (TextUtils.isEmpty(addressView.getEditAddressText()))
                    {
                        setSelectedTab(0);
                        highlightTab(0);
                        loadRecent();
                    }
                    else if (cachedSuggestions != null && !cachedSuggestions.isEmpty())
                    {
                        showCachedSuggestions();
                    }
                    else
                    {
                        initEmptyAdapter();
                        bindSuggestionClicks();
                    }
                    addFavoriteButton.setVisibility(View.GONE);
                    addressView.refreshView();
                    break;
                case FAVORITES:
                    setSelectedTab(1);
                    highlightTab(1);
                    subscribeFavorites();
                    if (workMode == WorkMode.USUAL)
                    {
                        addFavoriteButton.setVisibility(View.VISIBLE);
                    }
                    break;
                case NEW_FAVORITE:
                    // The new-favorite mode hides the tabs and their shadow and shows the
                    // provider's pending favorite in the editor.
                    tabs.setVisibility(View.GONE);
                    findViewById(R.id.tab_shadow).setVisibility(View.GONE);
                    addressView.setPendingAddress(SavedAddressesProvider.getInstance().getNewFavorite(), AddressDisplayType.FAVORITE);

                    RoutePoint newAddr = SavedAddressesProvider.getInstance().getNewFavorite();
                    // Recent addresses are offered only while nothing has been picked and no new
                    // favorite exists.
                    if (!selectionMade && newAddr == null)
                    {
                        loadRecent();
                    }

                    addressView.refreshView();
                    addFavoriteButton.setVisibility(View.GONE);
                    break;
                default:
                    loadSavedAddresses();
                    break;
            }
        }

        // The submit chain is replaced on every refresh, and selectionMade is reset for the next
        // pick.
        subscribeAddressSubmit();
        selectionMade = false;
    }

    /**
     * @return current high-level list mode used by this widget.
     */
    public DisplayType getDisplayType()
    {
        return displayType;
    }

    /**
     * @return reactive stream that emits entrance edits.
     */
    public ValueRelay<String> getEntranceChangeObservable()
    {
        return addressView.getEntranceChangeObservable();
    }

    /**
     * @return order being edited in {@link WorkMode#ORDER_EDIT}.
     */
    public CreatedOrder getUpdatedOrder()
    {
        return updatedOrder;
    }

    /**
     * Remove the recycler scroll listener and hide the keyboard when the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        // The listener is removed and the keyboard hidden before the base class detaches the view.
        recycler.removeOnScrollListener(scrollListener);
        hideKeyboard(addressView);
        super.onDetachedFromWindow();
    }

    /**
     * Let the editor submit its edits when the view stops being visible.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        // Any change to a non-visible state, whether of this view or an ancestor, makes the editor
        // submit its edits; the null guard covers calls that arrive before the editor is bound.
        if (visibility != VISIBLE)
        {
            if (addressView != null)
            {
                addressView.submitEdits();
            }
        }
    }

    /**
     * Override the list mode used before the view is refreshed.
     */
    public void setDisplayType(DisplayType displayType)
    {
        this.displayType = displayType;
    }

    /**
     * Enable or disable entrance saving.
     */
    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    /**
     * Attach a listener that is notified about new favorites created from this widget.
     */
    public void setFavoriteAddressEditListener(FavoriteListener listener)
    {
        this.favoriteListener = listener;
    }

    /**
     * Attach a listener that receives title-change and final-selection callbacks.
     */
    public void setListener(SelectionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Toggle only the loading indicator shown in the editor title row.
     */
    public void setProgressBarVisibility(boolean visible)
    {
        addressView.setProgressBarAndFlagIconVisibility(visible);
    }

    /**
     * Switch the widget between departure and arrival editing modes.
     */
    public void setSelectionType(AddressKind addressSelectionType)
    {
        this.selectionType = addressSelectionType;
        if (addressSelectionType == AddressKind.DEPARTURE_ENTRANCE_IN_FOCUS)
        {
            // The entrance-in-focus kind always uses the recent list.
            displayType = DisplayType.RECENT;
        }
    }

    /**
     * Bind the edited order used in {@link WorkMode#ORDER_EDIT}.
     */
    public void setUpdatedOrder(CreatedOrder updatedOrder)
    {
        this.updatedOrder = updatedOrder;
    }

    /**
     * Expand or collapse the embedded editor.
     */
    public void setViewExpanded(boolean expanded)
    {
        addressView.setViewExpanded(expanded);
    }

    /**
     * Switch the widget to a different editing policy.
     */
    public void setWorkMode(WorkMode workMode)
    {
        this.workMode = workMode;
    }

    /**
     * Save or validate the current selection and notify the external listener.
     */
    public boolean applySelection()
    {
        boolean ok = false;
        // The method works only when the view is ready, a listener is set and no search is in
        // flight; otherwise it clears the lists, hides the keyboard and returns false. It returns
        // true after a blocking warning and at the normal end, and false in the shared-order
        // shortcut.
        if (isViewReady() && listener != null && suggestionsEnabled)
        {
            ok = true;
            RoutePoint homeAddress;
            OrderManager order = OrderManager.getInstance();
            switch (selectionType)
            {
                case ARRIVAL:
                    int arrivalIndex = order.getSelectedIndex();
                    homeAddress = order.getOrderDraft().getAddress(arrivalIndex);
                    // For example, in draft mode with linking off, a typed "xyz" with no search
                    // results and an untitled stop shows the unrecognized toast and returns true.
                    if (order.isOrderEnabled() && order.isDraftMode())
                    {
                        if (!order.isLinkEnabled() && TextUtils.isEmpty(addressView.getAddressTitle()) == false)
                        {
                            if ((homeAddress == null || TextUtils.isEmpty(homeAddress.getTitle())) && suggestions.isEmpty())
                            {
                                showUnrecognizedArrival();
                                clearLists();
                                pendingSelection = false;
                                return true;
                            }
                        }
                        // With shared orders off, an empty title over a titled stop keeps the
                        // stop: edits are submitted, the listener is notified, and the method
                        // returns false early.
                        if (!order.isSharedOrderEnabled() && TextUtils.isEmpty(addressView.getAddressTitle()) && homeAddress != null && !TextUtils.isEmpty(homeAddress.getTitle()))
                        {
                            addressView.submitEdits();
                            if (listener != null)
                            {
                                listener.onSelectionChanged(selectionType, false);
                            }
                            clearLists();
                            pendingSelection = false;
                            return false;
                        }
                    }
                    else if (!order.isCommentEnabled())
                    {
                        if (!TextUtils.isEmpty(addressView.getAddressTitle()) && (homeAddress == null || TextUtils.isEmpty(homeAddress.getTitle())) && suggestions.isEmpty())
                        {
                            showUnrecognizedArrival();
                            clearLists();
                            pendingSelection = false;
                            return true;
                        }
                    }

                    // Without a clicked suggestion, an empty title removes the stop at the
                    // selected index and reports empty text. A typed title that differs from the
                    // stored one is saved, under the link flag in draft mode or the comment flag
                    // otherwise.
                    if (!pendingSelection)
                    {
                        if (TextUtils.isEmpty(addressView.getAddressTitle()))
                        {
                            order.getOrderDraft().removeAddress(arrivalIndex);

                            if (listener != null)
                            {
                                listener.onTextChanged(selectionType, "");
                            }
                        }
                        else if (order.isDraftMode() ? order.isLinkEnabled() && homeAddress != null && homeAddress.getTitle() != null && !homeAddress.getTitle().equals(addressView.getAddressTitle()) : order.isCommentEnabled() && homeAddress != null && homeAddress.getTitle() != null && !homeAddress.getTitle().equals(addressView.getAddressTitle()))
                        {
                            submitTypedAddress();
                        }
                    }
                    break;
                case DEPARTURE:
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                    // When an entrance is required, there is no promo and a title is typed, the
                    // user is warned and the typed title becomes the pending departure. Focus
                    // moves to the entrance, and nothing is saved to the order.
                    if (order.isEntranceRequired() && order.hasNoPromo() && !TextUtils.isEmpty(addressView.getAddressTitle()))
                    {
                        showEntranceRequired();
                        RoutePoint entranceAddress = new RoutePoint();
                        entranceAddress.setSource("search");
                        entranceAddress.setTitle(addressView.getAddressTitle().trim());
                        addressView.setPendingAddress(entranceAddress, AddressDisplayType.DEPARTURE);
                        addressView.setFocusEntranceFirst(true);
                        addressView.refreshView();
                        clearLists();
                        pendingSelection = false;
                        return true;
                    }

                    homeAddress = toRoutePoint(order.getDestinationAddress());
                    // The unrecognized-departure warning uses the same rule as arrivals: linking
                    // is off, text is typed, no stored title exists and there are no suggestions.
                    if (!order.isLinkEnabled() && !TextUtils.isEmpty(addressView.getAddressTitle()) && (homeAddress == null || TextUtils.isEmpty(homeAddress.getTitle())) && suggestions.isEmpty())
                    {
                        showUnrecognizedDeparture();
                        clearLists();
                        pendingSelection = false;
                        return true;
                    }

                    if (TextUtils.isEmpty(addressView.getAddressTitle()))
                    {
                        // An empty title stores a blank departure, which saveDeparture may still
                        // skip when the save flag is off.
                        saveDeparture(new Address(""));
                    }
                    else if (!pendingSelection && homeAddress != null && homeAddress.getTitle() != null && !homeAddress.getTitle().equals(addressView.getAddressTitle()))
                    {
                        submitTypedAddress();

                    }
                    break;
            }

            // Common end of a completed selection: the editor submits, the listener hears
            // emptyFlag false, and the lists and the pending flag are reset.
            addressView.submitEdits();
            if (listener != null)
            {
                listener.onSelectionChanged(selectionType, false);
            }

            clearLists();
            pendingSelection = false;
            return ok;
        }

        clearLists();
        pendingSelection = false;
        hideKeyboard(addressView);
        return ok;
    }

    /**
     * Dispose every active subscription created by this widget.
     */
    public void releaseSubscriptions()
    {
        // clear disposes every subscription but keeps the container usable, so later subscribe
        // calls add working subscriptions; dispose would make later additions be disposed on
        // arrival.
        if (!subscriptions.isDisposed())
        {
            subscriptions.clear();
        }
    }
}
