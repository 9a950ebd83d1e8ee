/*
 * Fills a SharingView's share button, title, code, hint, link and four label/value text rows by
 * looking up each id under the given source view, and unbind sets every one of those fields back
 * to null. The constructor is the only writer of these fields here, so the view can use them only
 * after it has run. Each lookup throws if its id is absent or the found view is not the requested
 * class, and the error message carries the quoted field name. Lookups run top to bottom, so a
 * failure partway leaves the earlier fields already set.
 */
package ru.zenrenix.taxophone.ui.sharing;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class SharingView_ViewBinding implements Unbinder {
    private SharingView target;

    public SharingView_ViewBinding(SharingView target, View source) {
        this.target = target;
        // The quoted string only labels the error message; it has no effect on which view is
        // found.
        target.shareButton = Utils.findRequiredViewAsType(source, R.id.code_sharing_share, "field 'shareButton'", Button.class);
        target.titleTextView = Utils.findRequiredViewAsType(source, R.id.code_sharing_title, "field 'titleTextView'", TextView.class);
        target.codeTextView = Utils.findRequiredViewAsType(source, R.id.code_sharing_code, "field 'codeTextView'", TextView.class);
        target.codeHintTextView =
            Utils.findRequiredViewAsType(source, R.id.code_sharing_hint, "field 'codeHintTextView'", TextView.class);
        // Each line_N_value and line_N_label pair fills the matching value and label fields for
        // rows one to four, and all eight ids must exist.
        target.lineFirstValueTextView =
            Utils.findRequiredViewAsType(source, R.id.line_1_value, "field 'lineFirstValueTextView'", TextView.class);
        target.lineFirstLabelTextView =
            Utils.findRequiredViewAsType(source, R.id.line_1_label, "field 'lineFirstLabelTextView'", TextView.class);
        target.lineSecondValueTextView =
            Utils.findRequiredViewAsType(source, R.id.line_2_value, "field 'lineSecondValueTextView'", TextView.class);
        target.lineSecondLabelTextView =
            Utils.findRequiredViewAsType(source, R.id.line_2_label, "field 'lineSecondLabelTextView'", TextView.class);
        target.lineThirdValueTextView =
            Utils.findRequiredViewAsType(source, R.id.line_3_value, "field 'lineThirdValueTextView'", TextView.class);
        target.lineThirdLabelTextView =
            Utils.findRequiredViewAsType(source, R.id.line_3_label, "field 'lineThirdLabelTextView'", TextView.class);
        target.lineFourValueTextView =
            Utils.findRequiredViewAsType(source, R.id.line_4_value, "field 'lineFourValueTextView'", TextView.class);
        target.lineFourLabelTextView =
            Utils.findRequiredViewAsType(source, R.id.line_4_label, "field 'lineFourLabelTextView'", TextView.class);
        target.sharingMoreTextView =
            Utils.findRequiredViewAsType(source, R.id.code_sharing_link, "field 'sharingMoreTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        SharingView target = this.target;
        // Clearing target before the fields releases the binding's hold on the view, so unbind
        // runs once per binding; a repeat call would hit null on the next line.
        this.target = null;
        target.shareButton = null;
        target.titleTextView = null;
        target.codeTextView = null;
        target.codeHintTextView = null;
        target.lineFirstValueTextView = null;
        target.lineFirstLabelTextView = null;
        target.lineSecondValueTextView = null;
        target.lineSecondLabelTextView = null;
        target.lineThirdValueTextView = null;
        target.lineThirdLabelTextView = null;
        target.lineFourValueTextView = null;
        target.lineFourLabelTextView = null;
        target.sharingMoreTextView = null;
    }
}
