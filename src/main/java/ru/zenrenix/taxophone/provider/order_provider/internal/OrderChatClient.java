/*
 * Keeps per-order chat state in memory and talks to the order API for it. loadMessages and
 * pollMessages both fetch through request and pass the page to apply, which raises the newest id
 * and counts unread driver messages. The active flag set by setActive makes apply move the read
 * mark and clear that count, while setLastRead also reports the mark to the server. States are
 * created on first access by any method and dropped by clearHistory, and workMode is shared by
 * every order.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import api.OrderApi;
import auth.AuthProvider;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import logging.ErrorLogger;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

/**
 * The chat between rider and driver of an order. Loading and sending block; the read mark is sent
 * in the background. Per order (and company) it keeps the newest message id, the read and
 * delivered marks and the number of unread driver messages.
 */
public class OrderChatClient {
    /** Delay before the first poll and the polling period, in milliseconds. */
    public static final long POLL_DELAY = 0L;
    public static final long POLL_PERIOD = 5000L;

    /**
     * Sent as "count" with every fetch and also returned by getPageSize.
     */
    private static final int PAGE_SIZE = 100;

    /**
     * Message ids start at zero, meaning nothing seen, read or delivered yet.
     */
    private static class ChatState {
        long lastMessageId;
        long lastReadId;
        long lastDeliveredId;
        long unread;
        boolean active;
    }

    /**
     * Fields that are final, static or transient are skipped, so only the other fields of
     * ChatMessage are filled from the answer.
     */
    private final Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT)
            .create();
    private final Map<String, ChatState> states = new ConcurrentHashMap<>();
    /**
     * STATE is the only mode in which apply counts unread messages.
     */
    private ChatView.WorkMode workMode = ChatView.WorkMode.STATE;

    private ChatState state(long orderId, String garlaVex) {
        // The key for garlaVex "k" and order 42 is "k:42", and clearHistory builds the same key,
        // so the two formats must stay in step.
        return states.computeIfAbsent(garlaVex + ":" + orderId, key -> new ChatState());
    }

    /**
     * The last page of the order's messages: answers {"data": {"messages": [message]}}.
     */
    public List<ChatMessage> loadMessages(String clientId, String garlaVex, long orderId) throws IOException {
        ChatState state = state(orderId, garlaVex);
        List<ChatMessage> messages = request(clientId, garlaVex, orderId, 0);
        // A full reload recounts from the read mark instead of adding to the earlier count: three
        // unread driver messages returned again stay 3, not 6.
        state.unread = 0;
        apply(state, messages);
        return messages;
    }

    /**
     * Fetches the messages after lastId and returns the newest message id known.
     */
    public Long pollMessages(String clientId, String garlaVex, long orderId, long lastId) throws IOException {
        ChatState state = state(orderId, garlaVex);
        // The returned id is the highest seen across all calls, so it stays the same when the page
        // is empty.
        apply(state, request(clientId, garlaVex, orderId, lastId));
        return state.lastMessageId;
    }

    private List<ChatMessage> request(String clientId, String garlaVex, long orderId, long afterId) throws IOException {
        // An afterId of 0 or below sends last_id as null, so the server gets no lower bound.
        JsonElement data = OrderApi.readData(OrderApi.getInstance().get(
                TaxophoneApiParamsKeeper.getChatMessagesByOrderRequest(), AuthProvider.getInstance().getToken(),
                OrderApi.params("order_id", orderId, "client_id", clientId, "vtm_key", garlaVex,
                        "last_id", afterId > 0 ? afterId : null, "count", PAGE_SIZE)));
        List<ChatMessage> messages = gson.fromJson(data.getAsJsonObject().get("messages"),
                new TypeToken<ArrayList<ChatMessage>>() {
                }.getType());
        // A missing "messages" key makes fromJson return null, which becomes an empty list.
        return messages != null ? messages : new ArrayList<>();
    }

    /**
     * Driver messages newer than the read mark count as unread, except in history mode or while
     * the chat is open, where everything counts as read.
     */
    private void apply(ChatState state, List<ChatMessage> messages) {
        for (ChatMessage message : messages) {
            long id = message.getId();
            // The newest id only rises, so older messages in a page cannot move it back.
            if (id > state.lastMessageId)
                state.lastMessageId = id;
            if (id > state.lastReadId && message.getSenderType() != ChatMessage.SenderType.CLIENT
                    && workMode == ChatView.WorkMode.STATE)
                state.unread++;
        }
        // This runs after counting, so an open chat ends with nothing unread, and the new mark is
        // not sent to the server from here.
        if (state.active) {
            state.lastReadId = state.lastMessageId;
            state.unread = 0;
        }
    }

    public Boolean sendMessage(String clientId, String garlaVex, ChatMessage message, long orderId) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        body.addProperty("client_id", clientId);
        body.addProperty("vtm_key", garlaVex);
        body.addProperty("text", message.getText());
        OrderApi.readData(OrderApi.getInstance().post(
                TaxophoneApiParamsKeeper.sendChatMessageByOrderRequest(), AuthProvider.getInstance().getToken(), body));
        // The answer's data is discarded, and any failure reaches the caller as an exception.
        return true;
    }

    public long getUnreadCount(long orderId, String garlaVex) {
        return state(orderId, garlaVex).unread;
    }

    public long getLastMessageId(long orderId, String garlaVex) {
        return state(orderId, garlaVex).lastMessageId;
    }

    public long getLastReadId(long orderId, String garlaVex) {
        return state(orderId, garlaVex).lastReadId;
    }

    public long getLastDeliveredId(long orderId, String garlaVex) {
        return state(orderId, garlaVex).lastDeliveredId;
    }

    public boolean hasNewMessages(long orderId, String garlaVex) {
        return state(orderId, garlaVex).unread > 0;
    }

    public void markRead(long orderId, String garlaVex) {
        setLastRead(state(orderId, garlaVex).lastMessageId, orderId, garlaVex);
    }

    /**
     * Moves the read mark forward and tells the server in the background.
     */
    public void setLastRead(long messageId, long orderId, String garlaVex) {
        ChatState state = state(orderId, garlaVex);
        // The mark only moves forward: an equal or older id changes nothing and sends no request.
        if (messageId <= state.lastReadId)
            return;
        state.lastReadId = messageId;
        // A partial read leaves the count alone. With the newest message at 10, marking 8 keeps
        // unread as it was.
        if (messageId >= state.lastMessageId)
            state.unread = 0;

        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        body.addProperty("vtm_key", garlaVex);
        body.addProperty("message_id", messageId);
        // The token is read on the calling thread, before the background action runs.
        String token = AuthProvider.getInstance().getToken();
        // The local mark has already moved, so a failed post is only logged and is not undone.
        Completable.fromAction(() -> OrderApi.readData(OrderApi.getInstance().post(
                        TaxophoneApiParamsKeeper.setReadChatMessageIdRequest(), token, body)))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {
                }, ErrorLogger.getInstance()::logError);
    }

    public void confirmDelivery(long orderId, String garlaVex) {
        ChatState state = state(orderId, garlaVex);
        // Only the local mark changes; no request is sent.
        state.lastDeliveredId = state.lastMessageId;
    }

    public void setLastDelivered(long messageId, long orderId, String garlaVex) {
        state(orderId, garlaVex).lastDeliveredId = messageId;
    }

    public void clearHistory(long orderId, String garlaVex) {
        // The next access creates a fresh state with every mark at zero.
        states.remove(garlaVex + ":" + orderId);
    }

    /**
     * While the chat is open, incoming messages are read at once.
     */
    public void setActive(long orderId, String garlaVex, boolean active) {
        state(orderId, garlaVex).active = active;
    }

    public int getPageSize() {
        return PAGE_SIZE;
    }

    public boolean isChatSupported() {
        return true;
    }

    public void setWorkMode(ChatView.WorkMode workMode) {
        this.workMode = workMode;
    }
}
