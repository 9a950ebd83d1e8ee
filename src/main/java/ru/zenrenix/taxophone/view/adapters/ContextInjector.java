package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

/**
 * Utility class for injecting Context into adapters.
 */
public final class ContextInjector {

    /**
     * Sets Context on CrewTypesAdapter using package-private access
     */
    public static void setContext(CrewTypesAdapter adapter, Context context) {
        // Replaces whatever context the adapter held; a null context is stored as given.
        adapter.context = context;
    }
}
