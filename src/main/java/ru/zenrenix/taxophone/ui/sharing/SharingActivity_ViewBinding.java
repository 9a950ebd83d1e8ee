/*
 * Binds a SharingActivity's close image and content container from the source view with required
 * Butter Knife lookups, and unbind nulls both fields again, so the layout must hold both ids
 * before the constructor runs.
 */
package ru.zenrenix.taxophone.ui.sharing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class SharingActivity_ViewBinding implements Unbinder {
    private SharingActivity target;

    public SharingActivity_ViewBinding(SharingActivity target, View source) {
        this.target = target;
        target.closeImageView = Utils.findRequiredViewAsType(source, R.id.close_screen_img, "field 'closeImageView'", ImageView.class);
        target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        SharingActivity target = this.target;
        // After this line the binding no longer points at the activity; a second unbind call would
        // read null here.
        this.target = null;
        target.closeImageView = null;
        target.container = null;
    }
}
