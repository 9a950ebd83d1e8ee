package ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

/**
 * The server's answer to a new order: code 0 and the new order's id on success. When the order
 * cannot be created, data says why and which part of the order is at fault.
 */
public class OrderForCreatingResponse {

    /**
     * The part of the order the server objected to.
     */
    public enum ErrorSource {
        ATTRIBUTES, CLIENT, CREW_GROUP, DESTINATION_ADDRESS, SOURCE_ADDRESS, SOURCE_TIME
    }

    public static class Data {
        public Long orderId;
        public boolean canCreateOrder;
        public String message;
        public ErrorSource errorSource;
    }

    public int code;
    public Data data;

    public boolean isSuccess() {
        return code == 0;
    }

    public Long getOrderId() {
        return data != null ? data.orderId : null;
    }
}
