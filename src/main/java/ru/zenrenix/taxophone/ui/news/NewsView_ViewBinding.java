/*
 * Binds the news screen's tab layout, list wrapper, download progress bar, swipe-to-refresh layout
 * and discounts dismiss button from the source view tree, and nulls all five in unbind.
 */
package ru.zenrenix.taxophone.ui.news;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class NewsView_ViewBinding implements Unbinder {

  private NewsView target;

  public NewsView_ViewBinding(NewsView target, View source) {
    this.target = target;
    // All five lookups are required and type-checked; a missing id or a mismatched class fails
    // during construction.
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.news_tab, "field 'tabLayout'", TabLayout.class);
    // wrapper must be inflated as a NewsListWrapperView, the custom view whose own binding
    // supplies its recycler.
    target.wrapper = Utils.findRequiredViewAsType(source, R.id.news_list_wrapper, "field 'wrapper'", NewsListWrapperView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.download_progress, "field 'progressBar'", ProgressBar.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_to_refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class
    );
    target.dismissButton = Utils.findRequiredViewAsType(source, R.id.discounts_dismiss, "field 'dismissButton'", Button.class);
  }

  @Override
  public void unbind() {
    // target is cleared first, so unbind is for one call.
    NewsView target = this.target;
    this.target = null;
    target.tabLayout = null;
    target.wrapper = null;
    target.progressBar = null;
    target.swipeRefreshLayout = null;
    target.dismissButton = null;
  }
}
