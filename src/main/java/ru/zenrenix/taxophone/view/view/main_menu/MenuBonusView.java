/*
 * Renders a bonus-payment panel: a switch that turns bonus use on or off, a pair of radio items
 * for "use the maximum" or "use a custom amount", an amount field, and hints for balance, rounding
 * step and minimum limit. The amounts live in the PaymentManager singleton: the new-order sum or
 * the created-order sum, chosen by displayMode, plus the payment options' use-bonus flag. The
 * limits come from the current ClientInfo. A host calls setDisplayMode and setListener, then
 * updateView, which rebuilds every control from that shared state while the switch and text
 * listeners are detached. After that, switch toggles, radio taps, typing (clamped in
 * afterTextChanged), the keyboard Done action (snapped to the rounding step) and detaching from
 * the window write the sum back through setBonusCurrent.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import app.clientinfo.ClientInfoRepository;

import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import crewtypes.CrewTypeManager;

import analytics.Analytics;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.view.CustomRadioButtonItemView;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import helpers.NumberFormatter;
import helpers.NumberUtils;

import app.order.OrderManager;
import app.payments.PaymentManager;

public class MenuBonusView extends BaseView {

    /**
     * Locale decimal separator. afterTextChanged turns it into '.' before parsing and turns '.'
     * back into it before showing, and the key listener accepts it as the only non-digit
     * character.
     */
    private static final String decimalSeparator = NumberUtils.getDecimalSeparator();
    /**
     * Used with matches(), so it fits only text that ends in a second dot after a first dot with
     * at least one character between them; group 1 drops that trailing dot, e.g. "12.5." becomes
     * "12.5".
     */
    private static final Pattern leadingDecimalPattern = Pattern.compile("^(.+?\\..+)\\.");
    /**
     * Matches text made only of two or more zeros, such as "00" or "000"; onTextChanged collapses
     * such input to a single "0".
     */
    private static final Pattern leadingZerosPattern = Pattern.compile("^0{2,}$");

    /**
     * Chooses which PaymentManager sum this view reads and writes (new-order or created-order),
     * and several methods branch on it to decide whether the listener is notified.
     */
    @Keep
    public enum DisplayMode {
        UNCREATED_ORDER, CREATED_ORDER
    }

    private ConstraintLayout rootLayout;
    private TextView titleView;
    private ImageView iconView;
    private TextView bonusTitleView;
    private TextView countView;
    private SwitchCompat switchView;
    private EditText valueEditText;
    private TextView maxHintView;
    private TextView minLimitMsgView;
    private TextView minLimitValueView;
    private CustomRadioButtonItemView maxUsageItem;
    private CustomRadioButtonItemView customUsageItem;
    private TextView stepHintView;
    /**
     * Built once in ensureTextWatcher so the same instance can be removed before and re-added
     * after each programmatic setText, which keeps those writes from being re-parsed as user
     * input.
     */
    private TextWatcher valueTextWatcher;

    private BonusListener listener;
    private Disposable subscription;
    private DisplayMode displayMode = DisplayMode.UNCREATED_ORDER;
    /**
     * Makes the "change by input" analytics event fire at most once per view instance.
     */
    private boolean firstInputPending = true;

    public MenuBonusView(Context context) {
        super(context);
        initView();
    }

    public MenuBonusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Runs 300 ms after custom mode is chosen, so the keyboard opens and the field takes focus
     * after the radio and visibility changes.
     */
    private void focusValueField() {
        showKeyboard();
        valueEditText.requestFocus();
    }

    private void notifyBonusChangedByInput() {
        if (firstInputPending) {
            firstInputPending = false;
            Analytics.getInstance().logEvent("on_bonus_change_by_input", new Bundle());
        }
    }

    private void notifyBonusChecked() {
        Analytics.getInstance().logEvent("on_bonus_checked", new Bundle());
    }

    /**
     * With client info loaded and bonus available, shows the balance and stores and displays the
     * computed maximum. Otherwise it clears the text and zeroes the sum; INVISIBLE rather than
     * GONE keeps the count's layout space. If the text watcher is attached, these setText calls
     * also pass through afterTextChanged.
     */
    private void resetBonusValue() {
        final PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (ClientInfoRepository.getInstance().isClientInfoLoaded() && isBonusAvailable()) {
            updateBonusCount();
            countView.setVisibility(View.VISIBLE);
            if (paymentOptions != null) {
                setBonusCurrent(getComputedBonusMaxValue());
                valueEditText.setText(formatBonus(getComputedBonusMaxValue()));
            }
        } else {
            countView.setText(null);
            countView.setVisibility(View.INVISIBLE);
            valueEditText.setText(null);
            if (paymentOptions != null)
                setBonusCurrent(0.0);
        }
    }

    /**
     * The two radio items are kept exclusive by hand: one is checked, the other unchecked, then
     * both redraw.
     */
    private void selectCustomUsage() {
        customUsageItem.setChecked(true);
        maxUsageItem.setChecked(false);
        maxUsageItem.updateView();
        customUsageItem.updateView();

        valueEditText.setVisibility(isBonusAvailable() ? VISIBLE : GONE);
        valueEditText.setEnabled(true);

        // A new order is prefilled with the computed maximum and the listener is told. A created
        // order reuses its stored sum when it is above -1 and falls back to the computed maximum
        // otherwise.
        if (displayMode == DisplayMode.UNCREATED_ORDER) {
            valueEditText.setText(formatBonus(getComputedBonusMaxValue()));
            if (listener != null)
                listener.onBonusChanged();
        } else {
            double orderBonusValue = PaymentManager.getInstance().getCreatedOrderBonusSum();
            if (orderBonusValue > -1)
                valueEditText.setText(formatBonus(orderBonusValue));
            else
                valueEditText.setText(formatBonus(getComputedBonusMaxValue()));
        }
        new Handler().postDelayed(this::focusValueField, 300);

        // Leaving max mode on a created order clears both max-bonus flags, so later refreshes in
        // updateBonusView do not pick max mode again from those flags.
        if(displayMode == DisplayMode.CREATED_ORDER) {
            PaymentManager.getInstance().setUseMaxBonus(false);
            PaymentManager.getInstance().setMaxBonusSelected(false);
        }
    }

    /**
     * Shows the stored sum for the current mode, rounded to two places and formatted with the
     * payments key (e.g. 123.456 becomes 123.46), when bonus use is on, and clears the field
     * otherwise. Nothing happens until client info is loaded.
     */
    private void refreshSelectedValue() {
        if (ClientInfoRepository.getInstance().isClientInfoLoaded()) {
            final PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            if (paymentOptions.isBonusUsed()) {
                if (PaymentManager.getInstance().getPaymentOptions() != null) {
                    double currentBonusValue = getCurrentBonusValue();
                    double formattedValue = NumberUtils.round(currentBonusValue, 2);
                    valueEditText.setText(formatBonus(formattedValue));
                }
            } else {
                valueEditText.setText(null);
            }
        }
    }

    /**
     * Builds both hints only when a client exists and bonus is available; otherwise both are
     * hidden. The step hint needs a positive rounding step and the client's show flag; the balance
     * hint needs a positive max balance and its show flag.
     */
    private void updateStepAndBalanceHints() {
        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (clientInfo != null && isBonusAvailable()) {
            final double sum_rounding = clientInfo.getBonusSumRounding();
            final String formattedRounding = String.format(paymentManager.getPaymentsKey(), sum_rounding);
            final String hint_msg = String.format(getResources().getString(R.string.bonus_slider_step_hint), formattedRounding);
            // The formatted number is located in the full message by indexOf, and only that
            // character range is recoloured.
            final int maxValueHintStart = hint_msg.indexOf(formattedRounding);
            final int maxValueHintEnd = maxValueHintStart + formattedRounding.length();
            final int color = ContextCompat.getColor(getContext(), R.color.settings_text_color);
            if (sum_rounding > 0 && clientInfo.showBonusStepHint()) {
                final CharSequence msgSpannable = NumberFormatter.colorizeRange(hint_msg, maxValueHintStart, maxValueHintEnd, color);
                stepHintView.setText(msgSpannable);
                stepHintView.setVisibility(View.VISIBLE);
            } else {
                stepHintView.setText(null);
                stepHintView.setVisibility(View.GONE);
            }

            double maxBalance = clientInfo.getMaxBonusBalance();
            if (maxBalance > 0 && clientInfo.showMaxBonusBalance()) {
                final String maxBalanceString = String.format(paymentManager.getPaymentsKey(), maxBalance);
                final String maxBalanceStr = String.format(getResources().getString(R.string.activity_balance_bonus_max), maxBalanceString);
                final int maxBalanceStart = maxBalanceStr.indexOf(maxBalanceString);
                final int maxBalanceEnd = maxBalanceStart + maxBalanceString.length();
                final CharSequence msgSpannable = NumberFormatter.colorizeRange(maxBalanceStr, maxBalanceStart, maxBalanceEnd, color);
                maxHintView.setText(msgSpannable);
                maxHintView.setVisibility(View.VISIBLE);
                // Re-anchors the top of bonus_max_hint to the bottom of the amount field.
                // updateMinLimitHint anchors the same hint below the min-limit value instead, so
                // whichever runs last decides its position.
                final ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(rootLayout);
                constraintSet.connect(R.id.bonus_max_hint, ConstraintSet.TOP, R.id.bonus_selected_value, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.bonus_hint_margin));
                constraintSet.applyTo(rootLayout);
            } else {
                maxHintView.setText(null);
                maxHintView.setVisibility(View.GONE);
            }
        } else {
            maxHintView.setText(null);
            maxHintView.setVisibility(View.GONE);
            stepHintView.setText(null);
            stepHintView.setVisibility(GONE);
        }

    }

    /**
     * Hides and disables the field and closes the keyboard. Payment options must be non-null here,
     * since they are used without a check.
     */
    private void selectMaxUsage() {
        maxUsageItem.setChecked(true);
        customUsageItem.setChecked(false);
        customUsageItem.updateView();
        maxUsageItem.updateView();

        valueEditText.setVisibility(View.GONE);
        valueEditText.setEnabled(false);
        hideKeyboard(valueEditText);
        if (displayMode == DisplayMode.UNCREATED_ORDER) {
            PaymentManager.getInstance().getPaymentOptions().setUseBonus(true);
            // For a new order, max mode is stored as a sum of 0 and the listener is told.
            // updateBonusView reads a 0 sum with the switch on as max mode, and
            // applyBonusSelection replaces it with the computed maximum.
            PaymentManager.getInstance().setNewOrderBonusSum(0);
            if (listener != null)
                listener.onBonusChanged();
        } else {
            PaymentManager.getInstance().getPaymentOptions().setUseBonus(true);
            // For a created order the computed maximum is stored directly, and both max flags are
            // set for later refreshes.
            PaymentManager.getInstance().setCreatedOrderBonusSum(getComputedBonusMaxValue());
            PaymentManager.getInstance().setUseMaxBonus(true);
            PaymentManager.getInstance().setMaxBonusSelected(true);
        }
    }


    private void updateViewTitle() {
        titleView.setText(R.string.select_payment_options_bonus);
        final Context context = getContext();
        // The section title is hidden when the view is hosted in PaymentOptionsActivity.
        titleView.setVisibility(context instanceof PaymentOptionsActivity ? GONE : VISIBLE);
    }

    /**
     * Full refresh from shared state: icon and texts, then either the switch-driven controls
     * (bonus allowed) or the min-limit hint (not allowed), then the balance count (bonus
     * available).
     */
    private void updateBonusView() {
        final Drawable iconDrawable = BitmapUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.accent);
        iconView.setImageDrawable(iconDrawable);
        bonusTitleView.setText(R.string.main_menu_bonus_title);
        countView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));

        if (isBonusAllowed()) {
            final PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            // The switch counts as on when the use flag is set or a positive sum is already
            // stored.
            final boolean switchChecked = paymentOptions.isBonusUsed() || paymentOptions.getBonusSum() > 0;

            switchView.setVisibility(View.VISIBLE);
            // Both listeners are removed before the programmatic setChecked and
            // refreshSelectedValue, so those writes do not run onBonusSwitchChanged or the amount
            // watcher; they are re-attached further down.
            switchView.setOnCheckedChangeListener(null);
            valueEditText.removeTextChangedListener(valueTextWatcher);

            switchView.setChecked(switchChecked);
            bonusTitleView.setVisibility(View.VISIBLE);

            valueEditText.setEnabled(switchChecked);
            maxUsageItem.setEnabled(switchChecked);
            customUsageItem.setEnabled(switchChecked);

            refreshSelectedValue();

            if (switchChecked) {
                updateStepAndBalanceHints();
            }

            switchView.setOnCheckedChangeListener(getOnCheckedChangeListener());
            valueEditText.addTextChangedListener(valueTextWatcher);

            updateBonusControls();
            hideMinLimitViews();

            // For a created order the mode is picked and applied with selectMaxUsage or
            // selectCustomUsage. Both write PaymentManager state, and custom mode also focuses the
            // field after 300 ms. Max mode is chosen when bonus use is on and the max flag is set
            // or any of these sums match exactly: total and bonus sum, total and bonus maximum, or
            // bonus sum and bonus maximum.
            if (displayMode == DisplayMode.CREATED_ORDER) {
                if (PaymentManager.getInstance().getPaymentOptions().isBonusUsed() && (PaymentManager.getInstance().isMaxBonusUsed() || paymentOptions.getTotalSum() == paymentOptions.getBonusSum() ||
                        paymentOptions.getTotalSum() == getBonusMaxValue() || paymentOptions.getBonusSum() == getBonusMaxValue())) {
                    maxUsageItem.setChecked(true);
                    selectMaxUsage();
                } else {
                    customUsageItem.setChecked(true);
                    selectCustomUsage();
                }
            } else if (OrderManager.getInstance().isPreliminaryCostEnabled() && isBonusAllowed()) {
                // For a new order only the radio states and field visibility change. A stored sum
                // of 0 with the switch on means max mode, matching what selectMaxUsage stores; a
                // nonzero sum means custom mode.
                if (switchChecked && paymentOptions.getBonusSum() == 0) {
                    maxUsageItem.setChecked(true);
                    customUsageItem.setChecked(false);
                    valueEditText.setVisibility(GONE);
                } else if (switchChecked && paymentOptions.getBonusSum() != 0) {
                    customUsageItem.setChecked(true);
                    maxUsageItem.setChecked(false);
                    valueEditText.setVisibility(VISIBLE);
                }
            }

            if (switchChecked) {
                maxUsageItem.updateView();
                customUsageItem.updateView();
            }
        } else {
            bonusTitleView.setVisibility(View.GONE);
            switchView.setVisibility(View.GONE);
            customUsageItem.setVisibility(View.GONE);
            maxUsageItem.setVisibility(View.GONE);
            valueEditText.setVisibility(View.GONE);
            maxHintView.setVisibility(View.GONE);
            stepHintView.setVisibility(View.GONE);
            updateMinLimitHint();
        }

        // The balance count depends only on availability, not on whether bonus is allowed.
        if (isBonusAvailable()) {
            updateBonusCount();
            countView.setVisibility(View.VISIBLE);
        } else {
            countView.setText(null);
            countView.setVisibility(View.GONE);
        }
    }

    /**
     * When bonus is available but preliminary cost is off, this returns early and leaves every
     * visibility as it is. Otherwise it shows the radio pair and step hint (and the field only in
     * custom mode), or hides all of them when bonus is not available.
     */
    private void updateControlsVisibility() {
        int visibility;
        if (isBonusAvailable()) {
            if (!OrderManager.getInstance().isPreliminaryCostEnabled()) {
                return;
            }
            boolean isCustomUsageChecked = customUsageItem.isChecked();
            visibility = VISIBLE;
            if (isCustomUsageChecked)
                valueEditText.setVisibility(View.VISIBLE);
        } else {
            visibility = GONE;
            valueEditText.setVisibility(View.GONE);
        }
        maxUsageItem.setVisibility(visibility);
        customUsageItem.setVisibility(visibility);
        stepHintView.setVisibility(visibility);
    }


    /**
     * Explains how far the balance is from the minimum limit. A zero limit or a balance of 0 or
     * less shows the no-bonus text instead and hides the balance hint.
     */
    private void updateMinLimitHint() {
        final ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (info != null) {
            final double min_limit = info.getBonusMinLimit();
            final double bonusValue = info.getBonusBalance();
            if (min_limit == 0 || bonusValue <= 0) {
                minLimitValueView.setText(R.string.no_bonus_str);
                minLimitValueView.setVisibility(View.VISIBLE);
                minLimitValueView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_header_text_color));
                minLimitMsgView.setVisibility(View.INVISIBLE);
                minLimitMsgView.setVisibility(View.INVISIBLE);
                maxHintView.setVisibility(View.GONE);
                return;
            }
            minLimitMsgView.setText(R.string.bonus_min_limit_msg);

            minLimitValueView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
            // Balance above the limit shows the difference: balance 800 and limit 500 show 300.
            if (bonusValue > min_limit) {
                final double bonus_left = bonusValue - min_limit;
                final String formatted_bonus_left = String.format(paymentManager.getPaymentsKey(), bonus_left);
                final String min_limit_value = String.format(getResources().getString(R.string.bonus_min_limit_value), formatted_bonus_left);
                minLimitValueView.setText(min_limit_value);
            } else {
                // Balance at or below the limit shows the shortfall and a hint naming the limit:
                // balance 300 and limit 500 show 200 and a hint with 500 highlighted.
                final double bonus_min_limit = min_limit - bonusValue;
                final String formatted_bonus_min_limit = String.format(paymentManager.getPaymentsKey(), bonus_min_limit);
                final String min_limit_value = String.format(getResources().getString(R.string.bonus_min_limit_value), formatted_bonus_min_limit);
                minLimitValueView.setText(min_limit_value);

                final String bonus_left_value = String.format(paymentManager.getPaymentsKey(), min_limit);
                final String bonus_left_str = String.format(getResources().getString(R.string.bonus_left_msg), bonus_left_value);
                final int maxValueHintStart = bonus_left_str.indexOf(bonus_left_value);
                final int maxValueHintEnd = maxValueHintStart + bonus_left_value.length();
                final int color = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                final CharSequence msgSpannable = NumberFormatter.colorizeRange(bonus_left_str, maxValueHintStart, maxValueHintEnd, color);
                maxHintView.setText(msgSpannable);
                maxHintView.setVisibility(View.VISIBLE);

                final ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(rootLayout);
                constraintSet.connect(R.id.bonus_max_hint, ConstraintSet.TOP, R.id.bonus_min_limit_value, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.bonus_hint_margin));
                constraintSet.applyTo(rootLayout);
            }
            minLimitMsgView.setVisibility(View.VISIBLE);
            minLimitValueView.setVisibility(View.VISIBLE);
            // In the min-limit state the icon and count switch to the muted history colour.
            final Drawable iconDrawable = BitmapUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.order_history_text_color);
            iconView.setImageDrawable(iconDrawable);
            countView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
        }
    }

    /**
     * The balance is rounded to two places before formatting with the payments key.
     */
    private void updateBonusCount() {
        double bonusSum = NumberUtils.round(getBonusTotalCount(), 2);

        final String count = String.format(PaymentManager.getInstance().getPaymentsKey(), bonusSum);
        countView.setText(count);
    }

    /**
     * The radio pair, field and hints are shown only while bonus counts as applied for the current
     * mode.
     */
    private void updateBonusControls() {
        if (isBonusApplied())
            updateControlsVisibility();
        else {
            hideBonusControls();
        }
    }

    /**
     * A new order counts as applied only through the use flag. A created order also counts when a
     * positive bonus sum is already stored. Missing payment options count as not applied.
     */
    private boolean isBonusApplied() {
        final PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions == null)
            return false;
        if (displayMode == DisplayMode.UNCREATED_ORDER)
            return paymentOptions.isBonusUsed();
        return paymentOptions.isBonusUsed() || paymentOptions.getBonusSum() > 0;
    }

    /**
     * The bonus cap is the smaller of balance and max payment: balance 800 and max payment 500
     * give 500. With no client it is 0.
     */
    private double getBonusMaxValue() {
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        if (info != null)
            return Math.min(info.getBonusBalance(), info.getMaxBonusPayment());

        return 0;
    }

    /**
     * With no client the step defaults to 1.0, so the rounding code still has a positive step.
     */
    private double getBonusSumRounding() {
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        if (info != null)
            return info.getBonusSumRounding();

        return 1.0;
    }

    private double getBonusTotalCount() {
        final ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        if (info != null)
            return info.getBonusBalance();

        return 0.0;
    }

    /**
     * For a new order this is min(preliminary cost, bonus cap), rounded down to a whole rounding
     * step. Cost 437, cap 600 and step 50 give 437 minus the remainder 37, which is 400. If the
     * step is 0 or less, no rounding is done. When preliminary cost is off, getPreCost gives 0, so
     * for a non-negative cap the maximum is 0.
     */
    private double getComputedBonusMaxValue() {
        if (displayMode == DisplayMode.UNCREATED_ORDER) {
            final double value = getPreCost();
            final BigDecimal minValue = BigDecimal.valueOf(Math.min(BigDecimal.valueOf(value).doubleValue(), getBonusMaxValue()));
            // BigDecimal keeps the remainder exact in decimal, so steps like 0.1 do not leave
            // float residue.
            final BigDecimal roundingValue = BigDecimal.valueOf(getBonusSumRounding());
            if (roundingValue.doubleValue() > 0)
                return minValue.subtract(minValue.remainder(roundingValue)).doubleValue();
            return minValue.doubleValue();
        }
        // For a created order this is min(order total, bonus cap) with no step rounding, or 0
        // without payment options.
        final PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions == null)
            return 0;

        final BigDecimal value = BigDecimal.valueOf(paymentOptions.getTotalSum());
        final BigDecimal maxBonusValue = BigDecimal.valueOf(getBonusMaxValue());
        return BigDecimal.valueOf(Math.min(value.doubleValue(), maxBonusValue.doubleValue())).doubleValue();
    }

    private TextWatcher getCurrentValueTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Zero-only input is replaced with "0" while the watcher is detached, so this
                // replacement is not processed as new input by this watcher.
                final String inputString = charSequence.toString();
                final Matcher leadingZeroMatcher = leadingZerosPattern.matcher(inputString);
                if (leadingZeroMatcher.matches()) {
                    valueEditText.removeTextChangedListener(valueTextWatcher);
                    valueEditText.setText("0");
                    valueEditText.addTextChangedListener(valueTextWatcher);
                }
            }

            // Normalizes the typed amount and clamps it between zero and the allowed maximum
            @Override
            public void afterTextChanged(Editable editable) {
                final String text = editable.toString();
                // Empty text returns early, so clearing the field keeps the previously stored sum.
                if (text.isEmpty()) {
                    return;
                }
                final double maxValue = getComputedBonusMaxValue();
                final int fractionLength = PaymentManager.getInstance().getMoneyFractionDigits();
                // The watcher stays detached while the text is rewritten below. It is re-added
                // after the try/catch, so it is restored on the parse-error path too.
                valueEditText.removeTextChangedListener(valueTextWatcher);
                // Converts the locale separator to '.' so parseDouble can read it, e.g. "12,5"
                // becomes "12.5".
                final String separatedText = !decimalSeparator.equals(".")
                        ? text.replaceAll(decimalSeparator, ".") : text;
                boolean contains = separatedText.contains(".");
                try {
                    if (contains) {
                        // A doubled dot collapses to one: "1..5" becomes "1.5".
                        String newString = separatedText.contains("..")
                                ? separatedText.replace("..", ".") : separatedText;
                        // With zero fraction digits allowed, a trailing dot is dropped: "12."
                        // becomes "12".
                        if (fractionLength == 0 && newString.endsWith(".")) {
                            newString = newString.substring(0, newString.length() - 1);
                        }
                        // One character is dropped when the fraction reaches one digit past the
                        // allowed length: with 2 digits, "12.345" becomes "12.34". This covers
                        // input arriving one character at a time.
                        if (fractionLength > 0
                                && (newString.substring(newString.indexOf(".") + 1)).length() >= fractionLength + 1) {
                            newString = newString.substring(0, newString.length() - 1);
                        }
                        final Matcher matcher = leadingDecimalPattern.matcher(newString);
                        if (matcher.matches() && matcher.groupCount() == 1) {
                            newString = matcher.group(1);
                        }
                        // Above the maximum, the field shows the formatted maximum and that value
                        // is stored; below zero, 0 is stored. Otherwise the value is stored and
                        // the text is rewritten with the locale separator.
                        double newValue = NumberUtils.round(Double.parseDouble(newString), 2);
                        if (newValue > maxValue) {
                            valueEditText.setText(String.format(PaymentManager.getInstance().getPaymentsKey(), maxValue));
                            setBonusCurrent(maxValue);
                        } else if (newValue < 0) {
                            valueEditText.setText(String.format(PaymentManager.getInstance().getPaymentsKey(), 0.0));
                            setBonusCurrent(0.0);
                        } else {
                            setBonusCurrent(newValue);
                            if (!decimalSeparator.equals("."))
                                valueEditText.setText(newString.replaceAll("\\.", decimalSeparator));
                            else
                                valueEditText.setText(newString);
                        }
                    } else {
                        // The whole-number path stores the value but rewrites the text only when
                        // clamping. "5000" with a maximum of 400 shows and stores 400. Digits
                        // beyond int range throw and end in the catch.
                        int newValue = Integer.parseInt(separatedText);
                        if (newValue > maxValue) {
                            valueEditText.setText(String.format(PaymentManager.getInstance().getPaymentsKey(), maxValue));
                            setBonusCurrent(maxValue);
                        } else if (newValue < 0) {
                            valueEditText.setText(String.format(PaymentManager.getInstance().getPaymentsKey(), 0.0));
                            setBonusCurrent(0.0);
                        } else {
                            setBonusCurrent(newValue);
                        }
                        valueEditText.setSelection(valueEditText.getText().length());
                    }

                } catch (NumberFormatException ignore) {
                    // Unparseable input such as a lone "." empties the field without calling
                    // setBonusCurrent, so the stored sum keeps its earlier value.
                    valueEditText.setText("");
                }
                valueEditText.addTextChangedListener(valueTextWatcher);
                // The once-only analytics event fires only while the field has focus.
                if (valueEditText.hasFocus())
                    notifyBonusChangedByInput();
                // Keeps the cursor at the end after the text has been rewritten.
                if (valueEditText.getText() != null && valueEditText.getText().length() > 0) {
                    valueEditText.setSelection(valueEditText.getText().length());
                }
            }
        };
    }

    private TextView.OnEditorActionListener getKeActionListener() {
        return this::onValueEditorAction;
    }

    private CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return this::onBonusSwitchChanged;
    }

    /**
     * Returns the preliminary cost for the selected crew type. It is 0 when preliminary cost is
     * off or when the info or the crew type is missing.
     */
    private double getPreCost() {
        if (OrderManager.getInstance().isPreliminaryCostEnabled()) {
            final OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            final CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
            if (preliminaryInfo != null && type != null)
                return preliminaryInfo.getCostForCrewType(type).getCost();
        }
        return 0;
    }

    // Snaps the current value to a multiple of the bonus rounding step within the allowed maximum
    private double getRoundedBonusValue() {
        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        final PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (clientInfo != null && paymentOptions != null) {
            // With bonus use off and no positive stored sum there is nothing to snap, so 0 is
            // returned.
            if (!paymentOptions.isBonusUsed() && paymentOptions.getBonusSum() <= 0)
                return 0;
            final BigDecimal bonusValue = BigDecimal.valueOf(getCurrentBonusValue());
            final BigDecimal bonusRounding = BigDecimal.valueOf(clientInfo.getBonusSumRounding());
            if (bonusRounding.doubleValue() > 0) {
                final BigDecimal maxBonusValue = BigDecimal.valueOf(getComputedBonusMaxValue());
                // Whole steps and leftover are computed exactly: value 130 with step 50 gives 2
                // steps and a leftover of 30.
                final int sumPartValue = bonusValue.divide(bonusRounding, RoundingMode.DOWN).intValue();
                final BigDecimal remainder = bonusValue.remainder(bonusRounding);
                if (remainder.doubleValue() != 0) {
                    // A leftover of half a step or more rounds up. With step 50 the half step is
                    // 25, so 130 tries 150 and returns it if it does not exceed the maximum.
                    BigDecimal halfStep = bonusRounding.divide(BigDecimal.valueOf(2), RoundingMode.HALF_UP);
                    if (remainder.doubleValue() >= halfStep.doubleValue()) {
                        BigDecimal result = bonusRounding.multiply(BigDecimal.valueOf(sumPartValue + 1));
                        if (result.doubleValue() <= maxBonusValue.doubleValue())
                            return result.doubleValue();

                        // The next step up exceeds the maximum, so fall back to the quotient
                        // steps, at least one. With step 50 and value 130 that is 100.
                        result = bonusRounding.multiply(BigDecimal.valueOf(Math.max(sumPartValue, 1)));
                        if (result.doubleValue() <= maxBonusValue.doubleValue())
                            return result.doubleValue();

                        // When even the fallback exceeds the maximum, 0 is returned. In custom
                        // mode this also turns bonus use off in the payment options.
                        if (!maxUsageItem.isChecked())
                            paymentOptions.setUseBonus(false);
                        return 0;
                    }

                    // A leftover under half a step rounds down but never below one step: 120 with
                    // step 50 gives 100, and 20 gives 50 when 50 fits under the maximum.
                    final BigDecimal result = bonusRounding.multiply(BigDecimal.valueOf(Math.max(sumPartValue, 1)));
                    if (result.doubleValue() <= maxBonusValue.doubleValue())
                        return result.doubleValue();

                    if (!maxUsageItem.isChecked())
                        paymentOptions.setUseBonus(false);
                    return 0;
                }

                // With no leftover, a whole number of steps is returned unchanged. A value of 0
                // returns 0 in max mode; in custom mode it falls through to switch bonus use off.
                if (sumPartValue == 0) {
                    if (maxUsageItem.isChecked())
                        return 0;
                } else {
                    if (sumPartValue > 0 && remainder.doubleValue() == 0)
                        return bonusValue.doubleValue();
                    return 0;
                }

            } else {
                // With a step of 0 or less there is no snapping and the value is capped at the
                // computed maximum. Zero in custom mode again falls through to switch bonus use
                // off.
                if (bonusValue.doubleValue() == 0) {
                    if (maxUsageItem.isChecked())
                        return 0;
                } else {
                    return Math.min(bonusValue.doubleValue(), getComputedBonusMaxValue());
                }
            }

            // Reached only when the value is 0 and max mode is not checked, so an empty custom
            // amount turns bonus use off.
            paymentOptions.setUseBonus(false);

        }
        return 0;
    }


    /**
     * Reads the new-order or created-order sum according to displayMode.
     */
    public double getCurrentBonusValue() {
        if (displayMode == DisplayMode.UNCREATED_ORDER)
            return PaymentManager.getInstance().getNewOrderBonusSum();
        return PaymentManager.getInstance().getCreatedOrderBonusSum();
    }

    private boolean isBonusAvailable() {
        final ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        if (info != null)
            return info.isBonusAvailable();

        return false;
    }

    /**
     * The payments key from PaymentManager is used as the String.format pattern for every amount
     * shown here.
     */
    private String formatBonus(double value) {
        return String.format(PaymentManager.getInstance().getPaymentsKey(), value);
    }

    /**
     * Hides the field, both radio items and both hints; the switch and count are left as they are.
     */
    private void hideBonusControls() {
        valueEditText.setVisibility(View.GONE);
        maxUsageItem.setVisibility(View.GONE);
        customUsageItem.setVisibility(View.GONE);
        stepHintView.setVisibility(View.GONE);
        maxHintView.setVisibility(View.GONE);
        stepHintView.setVisibility(View.GONE);
    }

    private void hideMinLimitViews() {
        minLimitMsgView.setVisibility(View.GONE);
        minLimitValueView.setVisibility(View.GONE);
    }

    /**
     * The layout must be inflated before findViews, and the watcher must exist before
     * updateBonusView attaches it.
     */
    private void initView() {
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.layout_menu_bonus_view, this, true);
        findViews();
        ensureTextWatcher();
        setupTitleClick();
        setupMaxUsage();
        setupCustomUsage();
    }

    /**
     * Both radio items start unchecked and disabled; updateBonusView and the switch handler enable
     * them once bonus use is on.
     */
    private void setupCustomUsage() {
        customUsageItem.setTitle(R.string.bonus_custom_usage_title);
        customUsageItem.setChecked(false);
        customUsageItem.setEnabled(false);

        customUsageItem.setListener(this::selectCustomUsage);
    }

    private void setupMaxUsage() {
        maxUsageItem.setTitle(R.string.bonus_max_usage_title);
        maxUsageItem.setChecked(false);
        maxUsageItem.setEnabled(false);

        maxUsageItem.setListener(this::selectMaxUsage);
    }

    /**
     * Tapping the bonus title toggles the switch, which then runs onBonusSwitchChanged.
     */
    private void setupTitleClick() {
        bonusTitleView.setOnClickListener(this::onTitleClicked);
    }

    /**
     * Only digits and the locale separator can be typed, so no minus sign or other characters
     * reach the watcher. Long-press is turned off, and the field stays hidden until custom mode
     * shows it.
     */
    private void setupValueField() {
        valueEditText.setLongClickable(false);
        valueEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalSeparator));
        valueEditText.setOnEditorActionListener(getKeActionListener());
        valueEditText.setVisibility(View.GONE);
    }

    /**
     * A new-order sum also notifies the listener; a created-order sum is stored without
     * notification.
     */
    private void setBonusCurrent(double value) {
        if (displayMode == DisplayMode.UNCREATED_ORDER) {
            PaymentManager.getInstance().setNewOrderBonusSum(value);
            if (listener != null)
                listener.onBonusChanged();
        } else {
            PaymentManager.getInstance().setCreatedOrderBonusSum(value);
        }
    }


    /**
     * Creates the watcher only once, so every remove and add call refers to the same instance.
     */
    private void ensureTextWatcher() {
        if (valueTextWatcher == null)
            valueTextWatcher = getCurrentValueTextWatcher();
    }

    private void findViews() {
        rootLayout = (ConstraintLayout) findViewById(R.id.bonus_root_view);

        titleView = (TextView) findViewById(R.id.view_title);
        iconView = (ImageView) findViewById(R.id.bonus_icon);
        bonusTitleView = (TextView) findViewById(R.id.bonus_title);
        countView = (TextView) findViewById(R.id.bonus_count);
        switchView = (SwitchCompat) findViewById(R.id.bonus_switch);
        valueEditText = (EditText) findViewById(R.id.bonus_selected_value);
        stepHintView = (TextView) findViewById(R.id.bonus_step_hint);
        maxHintView = (TextView) findViewById(R.id.bonus_max_hint);
        minLimitMsgView = (TextView) findViewById(R.id.bonus_min_limit_msg);
        minLimitValueView = (TextView) findViewById(R.id.bonus_min_limit_value);
        maxUsageItem = (CustomRadioButtonItemView) findViewById(R.id.bonus_view_max_usage);
        customUsageItem = (CustomRadioButtonItemView) findViewById(R.id.bonus_view_custom_usage);

        setupValueField();
    }

    /**
     * isBonusAllowed decides whether the switch and radio items appear, while isBonusAvailable
     * decides the balance count and control enabling.
     */
    private boolean isBonusAllowed() {
        final ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        if (info != null)
            return info.isBonusAllowed();

        return false;
    }

    /**
     * On Done, the current value is snapped to the rounding step, shown, stored, and the keyboard
     * is closed. The watcher is detached during the rewrite so the snapped text is not clamped
     * again. Returning true consumes only Done; other actions get default handling.
     */
    private boolean onValueEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            valueEditText.removeTextChangedListener(valueTextWatcher);
            double newValue = getRoundedBonusValue();
            String formatString = PaymentManager.getInstance().getPaymentsKey();
            valueEditText.setText(String.format(formatString, newValue));
            setBonusCurrent(newValue);
            hideKeyboard(valueEditText);
            valueEditText.clearFocus();
            valueEditText.addTextChangedListener(valueTextWatcher);
            return true;
        }
        return false;
    }

    /**
     * Turning off clears the field, stores 0 and hides the controls. Turning on stores the
     * computed maximum, refreshes controls and hints when bonus is available, logs the event, and
     * ends in max mode. For a new order that final step stores 0 as its max-mode marker.
     */
    private void onBonusSwitchChanged(CompoundButton compoundButton, boolean enabled) {
        PaymentManager.getInstance().getPaymentOptions().setUseBonus(enabled);
        final PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (!enabled) {
            if (paymentOptions != null) {
                valueEditText.setText(null);
                setBonusCurrent(0);
                paymentOptions.setUseBonus(false);
            }
            hideBonusControls();
        } else {
            setBonusCurrent(getComputedBonusMaxValue());
            if (isBonusAvailable()) {
                resetBonusValue();
                updateControlsVisibility();
                updateStepAndBalanceHints();
            }
            notifyBonusChecked();
            selectMaxUsage();
        }
        // The enabled state of the field and radio items follows the switch only when bonus is
        // available.
        if (isBonusAvailable()) {
            valueEditText.setEnabled(enabled);
            maxUsageItem.setEnabled(enabled);
            customUsageItem.setEnabled(enabled);
        }
    }

    private void hideKeyboard() {
        hideKeyboard(valueEditText);
    }

    /**
     * onConfirm is called from onBackPressed; onBonusChanged follows changes to the new-order sum.
     */
    public interface BonusListener {
        void onConfirm();

        void onBonusChanged();
    }

    /**
     * The title toggles the switch only while the switch is visible and enabled.
     */
    private void onTitleClicked(View view) {
        if (switchView.getVisibility() == View.VISIBLE && switchView.isEnabled()) {
            switchView.setChecked(!switchView.isChecked());
        }
    }

    /**
     * Back is consumed only when a listener is set and the view is on screen; the listener then
     * confirms the selection.
     */
    public boolean onBackPressed() {
        if (listener == null || !isShown())
            return false;
        listener.onConfirm();
        return true;
    }

    /**
     * Commits the final sum while bonus use is on: the computed maximum in max mode, otherwise the
     * snapped value, which may also turn bonus use off. Payment options must be non-null.
     */
    public void applyBonusSelection() {
        final PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions.isBonusUsed()) {
            setBonusCurrent(maxUsageItem.isChecked() ? getComputedBonusMaxValue() : getRoundedBonusValue());
        }
    }

    @Override
    public void updateView() {
        // A hidden view is not refreshed, so updateView must be called again once the view becomes
        // visible.
        if (getVisibility() == View.VISIBLE) {
            updateBonusView();
            updateViewTitle();
        }
    }


    /**
     * Closing the keyboard waits 500 ms, posted on the field's own queue.
     */
    public void hideKeyboardDelayed() {
        valueEditText.postDelayed(this::hideKeyboard, 500);
    }


    /**
     * Commits the snapped amount, or the maximum for a created order in max mode, before the view
     * goes away. This may also switch bonus use off in custom mode.
     */
    @Override
    protected void onDetachedFromWindow() {
        hideKeyboard(valueEditText);
        // For a new order in max mode the stored sum is 0, so getRoundedBonusValue returns 0 and
        // the max-mode marker is kept.
        setBonusCurrent(displayMode == DisplayMode.CREATED_ORDER && maxUsageItem.isChecked()
                && PaymentManager.getInstance().getPaymentOptions().isBonusUsed()
                ? getComputedBonusMaxValue() : getRoundedBonusValue());
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        super.onDetachedFromWindow();
    }

    public void setListener(BonusListener listener) {
        this.listener = listener;
    }

    /**
     * Defaults to UNCREATED_ORDER. It should be set before updateView, since most methods branch
     * on it when reading and writing sums.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }
}
