package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

/**
 * Holds the context that ContextInjector sets from outside the package.
 */
public class CrewTypesAdapter {
    Context context;
}
