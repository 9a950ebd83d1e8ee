/*
 * Builds a row with a title, an optional description and a switch, where a click anywhere on the
 * row toggles the switch. Setting the description text shows or hides it and reattaches the
 * switch's bottom constraint, and switch changes reach an optional listener as a plain boolean.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class TaxophoneCheckbox extends BaseView {

  private TextView titleView;
  private TextView descView;
  private SwitchCompat switchView;
  private ConstraintLayout root;

  public TaxophoneCheckbox(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Attributes are read before the layout is inflated, so the optional resize applies to this
    // view itself.
    readAttributes(context, attrs);
    createViews();
  }

  /*
   * Creation
   * */

  private void createViews() {
    View rootView = inflate(getContext(), R.layout.layout_taxophone_checkbox, this);

    root = rootView.findViewById(R.id.root_view);
    switchView = rootView.findViewById(R.id.taxophone_checkbox_switch);
    titleView = rootView.findViewById(R.id.taxophone_checkbox_title);
    descView = rootView.findViewById(R.id.taxophone_checkbox_desc);

    setOnClickListener(this::onRootClick);
  }

  private void readAttributes(Context context, AttributeSet attrs) {
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TaxophoneCheckbox);

    // Dimension at index 0 of the styleable, 0 when absent; only a positive value triggers
    // AnimationUtils.resizeView.
    int scrollActionBar = (int) a.getDimension(0, 0);

    a.recycle();

    if (scrollActionBar > 0) {
      AnimationUtils.resizeView(this, scrollActionBar);
    }
  }

  /*
   * Click
   * */

  private void onRootClick(View view) {
    // performClick toggles the switch and fires its checked-change listener, so row clicks and
    // direct taps on the switch report the same way.
    switchView.performClick();
  }

  /*
   * Switch
   * */

  private static void notifyChecked(CheckedChangeListener listener, CompoundButton buttonView, boolean isChecked) {
    // The button argument is dropped and a null listener is ignored.
    if (listener != null) {
      listener.onCheckedChanged(isChecked);
    }
  }

  /*
   * Desc
   * */

  private void hideDesc() {
    descView.setVisibility(GONE);
  }

  private void showDesc() {
    descView.setVisibility(VISIBLE);
  }

  private void animateDescVisibility(boolean isDescEmpty) {
    // Starts from the root's current constraints so only the switch's bottom edge changes.
    ConstraintSet set = new ConstraintSet();
    set.clone(root);
    // Empty text pins the switch bottom to the root bottom and hides the description; otherwise
    // the bottom constraint is cleared and the description shown, with the visibility change
    // posted to run after the constraints are applied.
    if (isDescEmpty) {
      descView.post(this::hideDesc);
      set.connect(R.id.taxophone_checkbox_switch, ConstraintSet.BOTTOM, R.id.root_view, ConstraintSet.BOTTOM);
    } else {
      descView.post(this::showDesc);
      set.clear(R.id.taxophone_checkbox_switch, ConstraintSet.BOTTOM);
    }
    set.applyTo(root);
    requestLayout();
  }

  /*
   * External
   * */

  public boolean isChecked() {
    return switchView.isChecked();
  }

  public void setChecked(boolean isChecked) {
    switchView.setChecked(isChecked);
  }

  public void setDescText(String text) {
    descView.setText(text);
    animateDescVisibility(text == null || text.isEmpty());
  }

  public void setDescText(@StringRes int resId) {
    descView.setText(resId);
    // Emptiness is judged from the resource string, so an empty string resource hides the
    // description.
    animateDescVisibility(getContext().getResources().getString(resId).isEmpty());
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Only the switch is enabled or disabled; super is not called, so this view's own enabled
    // state is unchanged.
    switchView.setEnabled(enabled);
  }

  public void setSwitchListener(@Nullable CheckedChangeListener listener) {
    // Replaces any earlier listener on the switch; a null listener still installs this lambda,
    // which then does nothing.
    switchView.setOnCheckedChangeListener((buttonView, isChecked) -> notifyChecked(listener, buttonView, isChecked));
  }

  public void setTitleStyleBold(boolean value) {
    titleView.setTypeface(null, value ? Typeface.BOLD : Typeface.NORMAL);
  }

  public void setTitleText(String text) {
    titleView.setText(text);
  }

  public void setTitleText(@StringRes int resId) {
    titleView.setText(resId);
  }

  /*
   * Internal
   * */

  @Override
  public void refresh() {

  }

  /**
   * Receives only the new checked state, not the button.
   */
  public interface CheckedChangeListener {
    void onCheckedChanged(boolean isChecked);
  }
}
