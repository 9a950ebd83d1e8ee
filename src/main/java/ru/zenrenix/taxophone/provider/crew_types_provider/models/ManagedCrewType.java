package ru.zenrenix.taxophone.provider.crew_types_provider.models;

/**
 * The placeholder crew type: stands for "no tariff chosen yet", so the order falls to the
 * server's choice. It has no id.
 */
public class ManagedCrewType extends CrewType {
}
