/*
 * Binds the name, phone and remove views of a family member row to EmployeeItemView and nulls all
 * three in unbind.
 */
package ru.zenrenix.taxophone.ui.family.views;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds EmployeeItemView's views by id, in the form ButterKnife's processor would generate.
 */
public final class EmployeeItemView_ViewBinding implements Unbinder {

  private EmployeeItemView target;

  public EmployeeItemView_ViewBinding(EmployeeItemView target, View source) {
    this.target = target;
    target.familyMemberName = Utils.findRequiredViewAsType(source, R.id.family_member_name, "field 'familyMemberName'", android.widget.TextView.class);
    target.familyMemberPhone = Utils.findRequiredViewAsType(source, R.id.family_member_phone, "field 'familyMemberPhone'", android.widget.TextView.class);
    // The remove control is bound as a TextView, so the layout must hold a TextView or subclass,
    // such as a Button, under this id.
    target.familyMemberRemove = Utils.findRequiredViewAsType(source, R.id.family_member_remove, "field 'familyMemberRemove'", android.widget.TextView.class);
  }

  @Override
  public void unbind() {
    // Unbinding twice dereferences the null target and throws.
    EmployeeItemView target = this.target;
    this.target = null;
    target.familyMemberName = null;
    target.familyMemberPhone = null;
    target.familyMemberRemove = null;
  }
}
