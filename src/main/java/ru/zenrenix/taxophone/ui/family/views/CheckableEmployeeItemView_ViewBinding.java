/*
 * Binds the name, phone and check views of a selectable family member row to
 * CheckableEmployeeItemView and nulls them on unbind.
 */
package ru.zenrenix.taxophone.ui.family.views;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds CheckableEmployeeItemView's views by id, in the form ButterKnife's processor would generate.
 */
public final class CheckableEmployeeItemView_ViewBinding implements Unbinder {

  private CheckableEmployeeItemView target;

  public CheckableEmployeeItemView_ViewBinding(CheckableEmployeeItemView target, View source) {
    this.target = target;
    // The name and phone ids are the same ones EmployeeItemView binds, so both rows' layouts must
    // define them as TextViews.
    target.familyMemberName = Utils.findRequiredViewAsType(source, R.id.family_member_name, "field 'familyMemberName'", android.widget.TextView.class);
    target.familyMemberPhone = Utils.findRequiredViewAsType(source, R.id.family_member_phone, "field 'familyMemberPhone'", android.widget.TextView.class);
    // The check mark is bound as an ImageView, not a CheckBox; the lookup throws if the layout
    // puts another type here.
    target.familyOptionCheck = Utils.findRequiredViewAsType(source, R.id.family_option_check, "field 'familyOptionCheck'", android.widget.ImageView.class);
  }

  @Override
  public void unbind() {
    CheckableEmployeeItemView target = this.target;
    this.target = null;
    target.familyMemberName = null;
    target.familyMemberPhone = null;
    target.familyOptionCheck = null;
  }
}
