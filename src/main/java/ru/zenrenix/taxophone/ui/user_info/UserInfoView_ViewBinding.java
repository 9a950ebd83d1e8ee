/*
 * Binds every widget of the user-info view from the source view: header image, name and rating
 * text, edit icon, two link parts, four profile buttons, a progress bar and two untyped views.
 * Unbind then nulls each field. LinkToProfilePart and ProfileButton have bindings of their own, so
 * the lookups here only require that the views with these ids are of those classes. Each lookup
 * throws on a missing id or a mismatched class, and the lookups run top to bottom.
 */
package ru.zenrenix.taxophone.ui.user_info;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.user_info.views.LinkToProfilePart;
import ru.zenrenix.taxophone.ui.user_info.views.ProfileButton;

import butterknife.internal.Utils;

public final class UserInfoView_ViewBinding implements Unbinder {
    private UserInfoView target;

    public UserInfoView_ViewBinding(UserInfoView target, View source) {
        this.target = target;
        // The view under root_view must be the androidx ConstraintLayout; a platform layout with
        // this id would fail the class check.
        target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_view, "field 'rootLayout'", ConstraintLayout.class);
        target.profileImageView =
            Utils.findRequiredViewAsType(source, R.id.menu_header_icon, "field 'profileImageView'", ImageView.class);
        // clientNameTextView comes from menu_header_icon_need_auth rather than a name-specific id,
        // so that layout view must be a TextView.
        target.clientNameTextView =
            Utils.findRequiredViewAsType(source, R.id.menu_header_icon_need_auth, "field 'clientNameTextView'", TextView.class);
        target.clientRatingTextView =
            Utils.findRequiredViewAsType(source, R.id.menu_header_user_rating, "field 'clientRatingTextView'", TextView.class);
        // Like whiteFlap below, this goes through findRequiredView with no view class, so the field gets no
        // narrower type from this call.
        target.profileClickableView = Utils.findRequiredView(source, R.id.rounded_corners_background, "field 'profileClickableView'");
        target.profileEditImageView =
            Utils.findRequiredViewAsType(source, R.id.profile_edit_icon, "field 'profileEditImageView'", ImageView.class);
        // balanceLink and bonusLink are two instances of the same LinkToProfilePart class, told
        // apart only by the ids detail_link and promo_info_link.
        target.balanceLink =
            Utils.findRequiredViewAsType(source, R.id.detail_link, "field 'balanceLink'", LinkToProfilePart.class);
        target.tripsProfileButton =
            Utils.findRequiredViewAsType(source, R.id.trips, "field 'tripsProfileButton'", ProfileButton.class);
        target.bonusesProfileButton =
            Utils.findRequiredViewAsType(source, R.id.bonuses, "field 'bonusesProfileButton'", ProfileButton.class);
        target.inviteProfileButton =
            Utils.findRequiredViewAsType(source, R.id.invites, "field 'inviteProfileButton'", ProfileButton.class);
        target.friendsBonusesProfileButton =
            Utils.findRequiredViewAsType(source, R.id.friends_bonuses, "field 'friendsBonusesProfileButton'", ProfileButton.class);
        target.bonusLink =
            Utils.findRequiredViewAsType(source, R.id.promo_info_link, "field 'bonusLink'", LinkToProfilePart.class);
        target.whiteFlap = Utils.findRequiredView(source, R.id.white_flap, "field 'whiteFlap'");
        target.loadInProgress =
            Utils.findRequiredViewAsType(source, R.id.load_progress, "field 'loadInProgress'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        // All fourteen fields are cleared in the order they were bound, leaving the view with no
        // references into the layout.
        UserInfoView target = this.target;
        this.target = null;
        target.rootLayout = null;
        target.profileImageView = null;
        target.clientNameTextView = null;
        target.clientRatingTextView = null;
        target.profileClickableView = null;
        target.profileEditImageView = null;
        target.balanceLink = null;
        target.tripsProfileButton = null;
        target.bonusesProfileButton = null;
        target.inviteProfileButton = null;
        target.friendsBonusesProfileButton = null;
        target.bonusLink = null;
        target.whiteFlap = null;
        target.loadInProgress = null;
    }
}
