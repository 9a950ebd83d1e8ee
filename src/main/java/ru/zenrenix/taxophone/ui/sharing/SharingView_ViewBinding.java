package ru.zenrenix.taxophone.ui.sharing;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import w0.a_2;

/**
 * Binds the code, hint, share button, link and four label/value line pairs. Each pair takes
 * line_N_label and line_N_value with the same N.
 */
public final class SharingView_ViewBinding implements Unbinder {
    public SharingView_ViewBinding(SharingView target, View source) {
        target.shareButton = a_2.c(source, R.id.code_sharing_share, "field 'shareButton'", Button.class);
        target.titleTextView = a_2.c(source, R.id.code_sharing_title, "field 'titleTextView'", TextView.class);
        target.codeTextView = a_2.c(source, R.id.code_sharing_code, "field 'codeTextView'", TextView.class);
        target.codeHintTextView =
            a_2.c(source, R.id.code_sharing_hint, "field 'codeHintTextView'", TextView.class);
        target.lineFirstValueTextView =
            a_2.c(source, R.id.line_1_value, "field 'lineFirstValueTextView'", TextView.class);
        target.lineFirstLabelTextView =
            a_2.c(source, R.id.line_1_label, "field 'lineFirstLabelTextView'", TextView.class);
        target.lineSecondValueTextView =
            a_2.c(source, R.id.line_2_value, "field 'lineSecondValueTextView'", TextView.class);
        target.lineSecondLabelTextView =
            a_2.c(source, R.id.line_2_label, "field 'lineSecondLabelTextView'", TextView.class);
        target.lineThirdValueTextView =
            a_2.c(source, R.id.line_3_value, "field 'lineThirdValueTextView'", TextView.class);
        target.lineThirdLabelTextView =
            a_2.c(source, R.id.line_3_label, "field 'lineThirdLabelTextView'", TextView.class);
        target.lineFourValueTextView =
            a_2.c(source, R.id.line_4_value, "field 'lineFourValueTextView'", TextView.class);
        target.lineFourLabelTextView =
            a_2.c(source, R.id.line_4_label, "field 'lineFourLabelTextView'", TextView.class);
        // The field says "more" but the id is code_sharing_link. The id, not the field name, ties
        // it to the layout.
        target.sharingMoreTextView =
            a_2.c(source, R.id.code_sharing_link, "field 'sharingMoreTextView'", TextView.class);
    }
}
