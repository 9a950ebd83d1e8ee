package ru.zenrenix.taxophone.provider.special_transport_provider.models;

/**
 * The server's answer to a new special transport order: code 0 and the new order's id on success.
 */
public class CreateSybeRaResponse {
    private int code;
    private long sybeRaId;

    public boolean isResultSuccess() {
        return code == 0;
    }

    public long getSybeRaId() {
        return sybeRaId;
    }
}
