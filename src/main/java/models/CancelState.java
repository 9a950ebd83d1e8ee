package models;

/**
 * Where the order cancellation screen stands.
 */
public class CancelState {
}
