package ru.alneria.sdk.map;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function2;

/**
 * A wrapper for the listener implementation that actually calls the passed function from Kotlin.
 */
final class InsetsListenerAdapter implements OnApplyWindowInsetsListener {
    private final Function2 function;

    InsetsListenerAdapter(Function2 function) {
        this.function = function;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // The function's result is cast to WindowInsetsCompat; any other return type fails here
        // with ClassCastException.
        return (WindowInsetsCompat) function.invoke(v, insets);
    }
}
