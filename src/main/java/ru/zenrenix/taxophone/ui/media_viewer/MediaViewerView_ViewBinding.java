/*
 * Binds the media viewer's image list, root layout, empty-list message, and a single-image
 * container with its TouchImageView from the source view tree, and releases all five in unbind.
 * Every lookup is required, so a layout missing any id fails at construction.
 */
package ru.zenrenix.taxophone.ui.media_viewer;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.TouchImageView;

import butterknife.internal.Utils;

public final class MediaViewerView_ViewBinding implements Unbinder {

  private MediaViewerView target;

  public MediaViewerView_ViewBinding(MediaViewerView target, View source) {
    this.target = target;
    target.recycler = Utils.findRequiredViewAsType(source, R.id.media_viewer_images_recycler, "field 'recycler'", RecyclerView.class);
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.media_viewer_root_view, "field 'rootLayout'", ConstraintLayout.class);
    target.emptyListTextView = Utils.findRequiredViewAsType(source, R.id.media_viewer_empty_msg, "field 'emptyListTextView'", TextView.class);
    target.singleImageContainer = Utils.findRequiredViewAsType(source, R.id.media_viewer_images_image_container, "field 'singleImageContainer'", FrameLayout.class
    );
    // singleImageView must be a TouchImageView, not just any ImageView; the type check in the
    // lookup rejects any other class.
    target.singleImageView = Utils.findRequiredViewAsType(source, R.id.media_viewer_images_image, "field 'singleImageView'", TouchImageView.class);
  }

  @Override
  public void unbind() {
    MediaViewerView target = this.target;
    // Clearing target first allows one unbind call per binding.
    this.target = null;
    target.recycler = null;
    target.rootLayout = null;
    target.emptyListTextView = null;
    target.singleImageContainer = null;
    target.singleImageView = null;
  }
}
