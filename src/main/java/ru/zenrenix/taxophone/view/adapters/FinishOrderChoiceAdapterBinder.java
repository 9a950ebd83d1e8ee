/*
 * Assigns a Context directly into a FinishOrderChoiceAdapter's package-visible context field, from
 * outside that adapter.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

public final class FinishOrderChoiceAdapterBinder {

    public static void setContext(FinishOrderChoiceAdapter adapter, Context context) {
        adapter.context = context;
    }

}
