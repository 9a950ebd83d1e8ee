/*
 * Fills the news activity's top bar and content container fields from the source view tree when
 * constructed, and nulls them in unbind to release the view references.
 */
package ru.zenrenix.taxophone.ui.news;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import butterknife.internal.Utils;

public final class NewsActivity_ViewBinding implements Unbinder {

  private NewsActivity target;

  public NewsActivity_ViewBinding(NewsActivity target, View source) {
    this.target = target;
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    // target is set to null before its fields, so call unbind once.
    NewsActivity target = this.target;
    this.target = null;
    target.topBarView = null;
    target.container = null;
  }
}
