/*
 * Binds the settings view's city and language rows and three checkboxes from the source view tree,
 * then nulls all seven fields in unbind. Each of the two rows has two parts: a LinkToOtherViewView
 * and a separate clickable View bound from its own id.
 */
package ru.zenrenix.taxophone.ui.settings;

import android.view.View;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;

import butterknife.internal.Utils;

public final class SettingsView_ViewBinding implements Unbinder {

  private SettingsView target;

  public SettingsView_ViewBinding(SettingsView target, View source) {
    this.target = target;
    target.changeCityView = Utils.findRequiredViewAsType(source, R.id.layout_settings_change_city, "field 'changeCityView'", LinkToOtherViewView.class
    );
    // changeCityClickable is untyped; findRequiredView checks only that the id exists.
    target.changeCityClickable = Utils.findRequiredView(source, R.id.layout_settings_change_city_clickable, "field 'changeCityClickable'");
    target.changeLanguageView = Utils.findRequiredViewAsType(source, R.id.layout_settings_change_language, "field 'changeLanguageView'", LinkToOtherViewView.class
    );
    target.changeLanguageClickable = Utils.findRequiredView(source, R.id.layout_settings_change_language_clickable, "field 'changeLanguageClickable'");
    // navigationItem is found under the geo location id, not under an id matching its name.
    target.navigationItem = Utils.findRequiredViewAsType(source, R.id.layout_settings_geo_location, "field 'navigationItem'", TaxophoneCheckbox.class
    );
    target.pushInfoItem = Utils.findRequiredViewAsType(source, R.id.layout_settings_push_info, "field 'pushInfoItem'", TaxophoneCheckbox.class);
    target.mailInfoItem = Utils.findRequiredViewAsType(source, R.id.layout_settings_mail_info, "field 'mailInfoItem'", TaxophoneCheckbox.class);
  }

  @Override
  public void unbind() {
    // target is cleared first, so unbind is for one call.
    SettingsView target = this.target;
    this.target = null;
    target.changeCityView = null;
    target.changeCityClickable = null;
    target.changeLanguageView = null;
    target.changeLanguageClickable = null;
    target.navigationItem = null;
    target.pushInfoItem = null;
    target.mailInfoItem = null;
  }
}
