/*
 * Binds a TariffsView to a text view and a WebView found by id under the source view, failing with
 * the quoted field name if either is absent or of the wrong class; unbind nulls both references.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class TariffsView_ViewBinding implements Unbinder {
    private TariffsView target;

    public TariffsView_ViewBinding(TariffsView target, View source) {
        this.target = target;
        target.tariffsTextView = Utils.findRequiredViewAsType(source, R.id.tariffs_content, "field 'tariffsTextView'", TextView.class);
        target.tariffsWebView = Utils.findRequiredViewAsType(source, R.id.tariffs_web_view, "field 'tariffsWebView'", WebView.class);
    }

    @Override
    public void unbind() {
        TariffsView target = this.target;
        this.target = null;
        target.tariffsTextView = null;
        target.tariffsWebView = null;
    }
}
