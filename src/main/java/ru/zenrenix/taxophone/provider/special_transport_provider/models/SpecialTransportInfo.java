package ru.zenrenix.taxophone.provider.special_transport_provider.models;

/**
 * The special transport order being put together. While it is enabled the client may still
 * change its items and times.
 */
public interface SpecialTransportInfo {
    boolean isEnabled();
}
