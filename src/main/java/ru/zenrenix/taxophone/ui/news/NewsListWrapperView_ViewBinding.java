/*
 * Binds the wrapper's single RecyclerView from the source view tree and clears it in unbind. The
 * lookup is required and type-checked, so a missing id or a view that is not a RecyclerView fails
 * at once.
 */
package ru.zenrenix.taxophone.ui.news;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class NewsListWrapperView_ViewBinding implements Unbinder {

  private NewsListWrapperView target;

  public NewsListWrapperView_ViewBinding(NewsListWrapperView target, View source) {
    this.target = target;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.news_item_recycler, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    NewsListWrapperView target = this.target;
    this.target = null;
    target.recyclerView = null;
  }
}
