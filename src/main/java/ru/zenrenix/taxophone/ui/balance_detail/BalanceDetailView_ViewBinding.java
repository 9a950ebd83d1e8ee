/*
 * Looks up eight views of the balance detail layout by id and assigns them to BalanceDetailView's
 * fields in the constructor. Each typed lookup fails with an exception naming the quoted field if
 * the id is missing or its view is of another class. Unbind only marks the binding as cleared.
 */
package ru.zenrenix.taxophone.ui.balance_detail;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.family.views.CustomChips;
import ru.zenrenix.taxophone.view.view.CustomViewPager;

import butterknife.internal.Utils;

/**
 * Binds BalanceDetailView fields directly. The quoted labels must match the field names.
 */
public final class BalanceDetailView_ViewBinding implements Unbinder {
  /**
   * Null after unbind; it is the only state this binding checks.
   */
  private BalanceDetailView target;

  public BalanceDetailView_ViewBinding(BalanceDetailView target, View source) {
    this.target = target;
    target.loadInProgress = Utils.findRequiredViewAsType(source, R.id.balance_detail_load_progress, "field 'loadInProgress'", ProgressBar.class);
    target.emptyListTextView = Utils.findRequiredViewAsType(source, R.id.balance_detail_empty, "field 'emptyListTextView'", TextView.class);
    target.itemsRecyclerView = Utils.findRequiredViewAsType(source, R.id.balance_detail_items_recycler, "field 'itemsRecyclerView'", RecyclerView.class);
    target.filterChips = Utils.findRequiredViewAsType(source, R.id.balance_detail_filter_chips, "field 'filterChips'", CustomChips.class);
    target.accountsPager = Utils.findRequiredViewAsType(source, R.id.balance_detail_accounts_pager, "field 'accountsPager'", CustomViewPager.class);
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.balance_detail_root, "field 'rootLayout'", ConstraintLayout.class);
    target.pagerIndicatorLayout = Utils.findRequiredViewAsType(source, R.id.balance_detail_pager_indicator, "field 'pagerIndicatorLayout'", TabLayout.class);
    // Untyped lookup, so any view class under this id is accepted for whiteFlap.
    target.whiteFlap = Utils.findRequiredView(source, R.id.balance_detail_white_flap, "field 'whiteFlap'");
  }

  @Override
  public void unbind() {
    // A second unbind throws IllegalStateException instead of passing silently; the view fields
    // assigned in the constructor keep their references.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;
  }
}
