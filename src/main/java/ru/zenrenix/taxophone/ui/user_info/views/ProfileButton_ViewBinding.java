/*
 * Binds a ProfileButton's title, icon and value views by id under the given source and nulls them
 * in unbind. UserInfoView holds four ProfileButtons, so these ids occur once per button. Each
 * button's binding must be built over that button's own view, or the lookups would find another
 * button's children.
 */
package ru.zenrenix.taxophone.ui.user_info.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class ProfileButton_ViewBinding implements Unbinder {
    private ProfileButton target;

    public ProfileButton_ViewBinding(ProfileButton target, View source) {
        this.target = target;
        target.titleTextView =
            Utils.findRequiredViewAsType(source, R.id.profile_button_title, "field 'titleTextView'", TextView.class);
        target.iconImageView =
            Utils.findRequiredViewAsType(source, R.id.profile_button_icon, "field 'iconImageView'", ImageView.class);
        target.valueTextView =
            Utils.findRequiredViewAsType(source, R.id.profile_button_content, "field 'valueTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        ProfileButton target = this.target;
        this.target = null;
        target.titleTextView = null;
        target.iconImageView = null;
        target.valueTextView = null;
    }
}
