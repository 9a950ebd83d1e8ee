package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

/**
 * A message of the chat between client and driver. A message the client has just written has a
 * temporary local id and the SENDING status until the server takes it.
 */
@Keep
public class ChatMessage {

    public enum SenderType {
        CLIENT,
        DRIVER
    }

    public enum Status {
        SENDING,
        SENT,
        READ
    }

    private int id;
    private String text;
    private String time;
    private Status status;
    private SenderType senderType;
    private SenderType receiverType;

    public ChatMessage(String text) {
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public SenderType getSenderType() {
        return senderType;
    }

    public void setSenderType(SenderType senderType) {
        this.senderType = senderType;
    }

    public void setReceiverType(SenderType receiverType) {
        this.receiverType = receiverType;
    }
}
