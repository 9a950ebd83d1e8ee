/*
 * Binds a LinkToProfilePart's icon, text and arrow by id under its source view and clears them in
 * unbind. UserInfoView obtains two such parts, and these ids repeat in each one. Each part
 * therefore needs its own binding over its own subtree.
 */
package ru.zenrenix.taxophone.ui.user_info.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class LinkToProfilePart_ViewBinding implements Unbinder {
    private LinkToProfilePart target;

    public LinkToProfilePart_ViewBinding(LinkToProfilePart target, View source) {
        this.target = target;
        target.iconImageView = Utils.findRequiredViewAsType(source, R.id.link_icon, "field 'iconImageView'", ImageView.class);
        target.textView = Utils.findRequiredViewAsType(source, R.id.link_view, "field 'textView'", TextView.class);
        target.arrowImageView = Utils.findRequiredViewAsType(source, R.id.link_arrow, "field 'arrowImageView'", ImageView.class);
    }

    @Override
    public void unbind() {
        LinkToProfilePart target = this.target;
        this.target = null;
        target.iconImageView = null;
        target.textView = null;
        target.arrowImageView = null;
    }
}
