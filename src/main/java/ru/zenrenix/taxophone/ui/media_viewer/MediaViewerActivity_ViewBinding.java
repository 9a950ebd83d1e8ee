/*
 * Fills the media viewer activity's top bar and content container fields from the source view
 * tree, each through a required, type-checked lookup, and nulls both in unbind.
 */
package ru.zenrenix.taxophone.ui.media_viewer;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import butterknife.internal.Utils;

public final class MediaViewerActivity_ViewBinding implements Unbinder {

  private MediaViewerActivity target;

  public MediaViewerActivity_ViewBinding(MediaViewerActivity target, View source) {
    this.target = target;
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    MediaViewerActivity target = this.target;
    // target is cleared first, so unbind is for a single call.
    this.target = null;
    target.topBarView = null;
    target.container = null;
  }
}
