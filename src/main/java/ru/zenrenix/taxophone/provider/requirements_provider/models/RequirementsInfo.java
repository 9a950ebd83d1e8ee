package ru.zenrenix.taxophone.provider.requirements_provider.models;

import java.util.List;

/**
 * The requirements the server offers for the current company.
 */
public class RequirementsInfo {
    private List<Requirement> items;

    public List<Requirement> getItems() {
        return items;
    }
}
