/*
 * Horizontal list of the user's clients from ClientInfoRepository, sorted by the repository's
 * comparator and sometimes followed by one extra unassigned or family item. A tap counts only when
 * the view is selectable; after 100 ms it sets the selected payment card for the tapped client,
 * then either asks the listener to open the family screen or makes that client current and resets
 * crew types. Each update from the repository's client subject rebuilds the list on the main
 * thread until disposeSubscription is called. getClientInfoList builds a new list on every call,
 * so positions are recomputed each time.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.clientinfo.ClientInfoRepository;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import app.sybera.SybeRaManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import crewtypes.CrewTypeManager;

import logging.ErrorLogger;

import analytics.Analytics;

import app.payments.PaymentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.AdditionalClientItems;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.adapters.ClientTypeAdapter;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import auth.AuthProvider;

public class ClientTypeHorizontalListView extends BaseView {
    private RecyclerView recyclerView;
    private ClientTypeAdapter adapter;

    private ClientTypeListener listener;

    /**
     * Created in the constructor through initView; the view stays subscribed until
     * disposeSubscription runs.
     */
    private Disposable subscription;

    /**
     * Gates item clicks and also scrolling: isTouchAllowed returns true while this is false, and a
     * touch listener that returns true consumes the touch.
     */
    private boolean selectable;

    public interface ClientTypeListener {
        void onTouchDown();

        void onTouchUp();

        void onFamilyRequested();

        void onClientChanged();
    }

    public ClientTypeHorizontalListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    /**
     * Adds the extra item only to a non-empty list with a current client; the same list, or null,
     * is returned.
     */
    private List<ClientInfo> appendAdditionalItem(@Nullable List<ClientInfo> list, @Nullable ClientInfo selectedClientInfo) {
        if (list != null && !list.isEmpty() && selectedClientInfo != null) {
            ClientInfo specialItem = getAdditionalItem();
            if (specialItem != null) {
                list.add(specialItem);
            }
        }
        return list;
    }

    /**
     * Sets the payment options' selected card to the card linked to the tapped client's id, and
     * returns early if no current client, client, card id or payment options is found.
     */
    private void applyClientComment(int position, @Nullable List<ClientInfo> list) {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (currentClient == null) {
            return;
        }

        if (list == null || list.size() < position) {
            return;
        }

        ClientInfo clientInfo = list.get(position);
        if (clientInfo == null) {
            return;
        }

        String cardId = PaymentManager.getInstance().getClientCardId(clientInfo.getId());
        if (TextUtils.isEmpty(cardId)) {
            return;
        }

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions == null) {
            return;
        }

        paymentOptions.setSelectedCardId(cardId);
    }

    /**
     * setClientSwitching(true) runs on every call, before the checks; the switch happens only when
     * the tapped client and the current client both exist and differ.
     */
    private void selectClient(int position) {
        ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();
        AuthProvider.getInstance().setClientSwitching(true);
        List<ClientInfo> clientInfoList = getClientInfoList();
        // A position past the end gives null, so nothing switches.
        ClientInfo selectedClientInfo = position < clientInfoList.size() ? clientInfoList.get(position) : null;
        ClientInfo currentClient = clientInfoRepository.getCurrentClient();
        if (selectedClientInfo != null && currentClient != null && !currentClient.equals(selectedClientInfo)) {
            clientInfoRepository.selectClient(selectedClientInfo);
            CrewTypeManager.getInstance().setResetRequired(true);
            CrewTypeManager.getInstance().reset();

            adapter.notifyDataSetChanged();

            if (SybeRaManager.getInstance().isActive()) {
                SybeRaManager.getInstance().clearSelectedItem();
            }

            int selectedPosition = getPositionOfSelectedClientInfo();
            recyclerView.scrollToPosition(selectedPosition);
            if (listener != null) {
                listener.onClientChanged();
            }
            sendUserChangeEvent();
        }
    }

    private void notifyFamilyRequest() {
        if (listener != null) {
            listener.onFamilyRequested();
        }
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_client_type_horizontal_list_view, this, true);

        recyclerView = view.findViewById(R.id.recycler);
        // Watches only ACTION_DOWN and ACTION_UP to tell the listener; returning super's result
        // leaves the touch with the RecyclerView.
        recyclerView.addOnItemTouchListener(getOnItemTouchListener());

        setupAdapter();
        setupLayoutManager();
        subscribeToClients();
    }

    private void setupLayoutManager() {
        RecyclerView.LayoutManager layoutManager = new CustomLayoutManager(getContext(),
                RecyclerView.HORIZONTAL,
                false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnTouchListener((v, event) -> isTouchAllowed(v, event));
    }

    private void setupAdapter() {
        adapter = new ClientTypeAdapter();
        adapter.setClientTypes(getClientInfoList());
        adapter.setOnItemClickListener(this::onItemClicked);
    }

    /**
     * The unassigned item takes precedence over the family item, and neither is shown when
     * isNoClientSelected is true.
     */
    @Nullable
    private ClientInfo getAdditionalItem() {
        if (hasUnassignedClient() && !isNoClientSelected()) {
            return AdditionalClientItems.getUnassignedItem();
        }

        if ((hasSingleFamilyClient() && !isNoClientSelected())) {
            return AdditionalClientItems.getFamilyItem();
        }

        return null;
    }

    private List<ClientInfo> getClientInfoList() {
        List<ClientInfo> list = ClientInfoRepository.getInstance().getClientList();
        // A copy, so sorting and appending do not change the repository's own list.
        List<ClientInfo> clientList = new ArrayList<>(list);
        ClientInfo selectedClientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        Collections.sort(clientList, ClientInfoRepository.getInstance().getClientComparator());
        return appendAdditionalItem(clientList, selectedClientInfo);
    }

    private RecyclerView.SimpleOnItemTouchListener getOnItemTouchListener() {
        return new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                int touchEvent = e.getAction();

                switch (touchEvent) {
                    case MotionEvent.ACTION_DOWN:
                        if (listener != null) {
                            listener.onTouchDown();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (listener != null) {
                            listener.onTouchUp();
                        }
                        break;
                }

                return super.onInterceptTouchEvent(rv, e);
            }
        };
    }

    /**
     * Returns 0 when there is no current client or it is not in the list, which is the same value
     * as a match at the first position.
     */
    private int getPositionOfSelectedClientInfo() {
        List<ClientInfo> clientInfoList = getClientInfoList();
        if (clientInfoList == null) {
            return 0;
        }

        ClientInfo selectedClientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (selectedClientInfo == null) {
            return 0;
        }

        for (int i = 0, clientInfoListSize = clientInfoList.size(); i < clientInfoListSize; i++) {
            ClientInfo clientInfo = clientInfoList.get(i);
            if (clientInfo != null && clientInfo.equals(selectedClientInfo)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * An item is special only in a family context, meaning a secondary client exists or the
     * current client is a family one, and only if its id is one of the reserved ids. For example,
     * with a current family client and a list of two clients plus the family item, position 2
     * returns true.
     */
    private boolean isSpecialItem(int position, List<ClientInfo> list) {
        boolean isFamilySelected;

        ClientInfo primaryClient = ClientInfoRepository.getInstance().getCurrentClient();
        ClientInfo secondaryClient = ClientInfoRepository.getInstance().getSecondaryClient();

        if (secondaryClient != null) {
            isFamilySelected = true;
        } else {
            isFamilySelected = !(primaryClient == null || list == null || list.size() <= position) && primaryClient.isFamily();
        }

        if (!isFamilySelected || list == null || position >= list.size()) {
            return false;
        }

        ClientInfo clientInfo = list.get(position);
        if (clientInfo == null) {
            return false;
        }

        // Ids reserved for the additional items appended to the list
        return clientInfo.getId() == -100 || clientInfo.getId() == -200;
    }

    /**
     * An anonymous or non-family current client rules this out; otherwise it is true when the
     * current family client or a secondary family client is unassigned. With no current client,
     * only the secondary client counts.
     */
    private boolean hasUnassignedClient() {
        ClientInfo primaryClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (primaryClient != null) {
            if (primaryClient.isAnonymous()) {
                return false;
            }

            if (!primaryClient.isFamily()) {
                return false;
            }
        }

        ClientInfo secondaryClient = ClientInfoRepository.getInstance().getSecondaryClient();
        return primaryClient != null && primaryClient.isFamily() && !primaryClient.isAssigned()
                || secondaryClient != null && secondaryClient.isFamily() && !secondaryClient.isAssigned();
    }

    /**
     * True when the current client is an assigned family client and getClients returns exactly one
     * entry, or when a secondary family client is assigned.
     */
    private boolean hasSingleFamilyClient() {
        ClientInfo primaryClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (primaryClient != null) {
            if (primaryClient.isAnonymous()) {
                return false;
            }

            if (!primaryClient.isFamily()) {
                return false;
            }
        }

        List<ClientInfo> clientInfoList = ClientInfoRepository.getInstance().getClients();
        ClientInfo secondaryClient = ClientInfoRepository.getInstance().getSecondaryClient();
        return primaryClient != null && primaryClient.isFamily() && clientInfoList != null && clientInfoList.size() == 1 && primaryClient.isAssigned()
                || secondaryClient != null && secondaryClient.isFamily() && secondaryClient.isAssigned();
    }

    private boolean isTouchAllowed(View v, MotionEvent event) {
        return !selectable;
    }

    private void onItemSelected(int position, List<ClientInfo> clientInfoList) {
        applyClientComment(position, clientInfoList);
        // The special-item check uses a freshly built list, while applyClientComment uses the list
        // captured at click time.
        if (isSpecialItem(position, getClientInfoList())) {
            notifyFamilyRequest();

            sendFamilyOpenEvent();
        } else {
            selectClient(position);
        }
    }

    private void onItemClicked(int pos) {
        if (!selectable) {
            return;
        }

        List<ClientInfo> clientInfoList = getClientInfoList();

        // The list is captured at tap time and the choice is applied 100 ms later on the main
        // thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> onItemSelected(pos, clientInfoList), 100);
    }

    /**
     * The emitted client is ignored; any update rebuilds the whole list.
     */
    private void onClientInfoUpdated(ClientInfo clientInfo) throws Exception {
        refreshContent();
    }

    private static void logError(Throwable throwable) throws Exception {
        ErrorLogger.getInstance().logError(throwable);
    }

    private void sendUserChangeEvent() {
        Analytics.getInstance().logEvent("on_user_change", new Bundle());
    }

    private void sendFamilyOpenEvent() {
        Analytics.getInstance().logEvent("on_family_open", new Bundle());
    }

    private void subscribeToClients() {
        subscription = ClientInfoRepository.getInstance().getClientSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onClientInfoUpdated, ClientTypeHorizontalListView::logError);
    }

    @Override
    protected void refreshContent() {
        // Sorting can move the current client, so the list scrolls back to its new position.
        adapter.setClientTypes(getClientInfoList());
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(getPositionOfSelectedClientInfo());
    }

    public void disposeSubscription() {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
    }

    public void setListener(ClientTypeListener listener) {
        this.listener = listener;
    }

    /**
     * Java precedence reads this as: no current client, or payment not enabled for the current
     * client and either cards disabled or cashless usable.
     */
    protected boolean isNoClientSelected() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        PaymentManager paymentManager = PaymentManager.getInstance();
        return clientInfo == null || !clientInfo.isPaymentEnabled() &&
                (!paymentManager.isCardsEnabled() || paymentManager.canUseCashless());
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        // Lower alpha marks the list as not selectable.
        setAlpha(selectable ? 1f : 0.55f);
    }
}
