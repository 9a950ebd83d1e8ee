/*
 * Builds a horizontal row in code: a one-line code field that takes the free width, and an apply
 * button in the accent colour. Both the button and the keyboard's done key run applyCode.
 * applyCode hides the keyboard, stores the trimmed code in AppPreferences, and tells the
 * CodeAddListener which branch it took. refresh reads the stored codes back into the field.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import preferences.AppPreferences;
import ru.zenrenix.taxophone.R;

/**
 * The field for entering a promo code. An applied code becomes the client's promo code for the
 * next order, in place of a referral code; applying an empty field drops the code.
 */
public class ReferralEditTextView extends LinearLayout {

    public interface CodeAddListener {
        /**
         * Called after a non-empty code has been stored as the promo code.
         */
        void onReferralCodeEdited();

        /**
         * Called after an empty field was applied and the stored codes were dropped.
         */
        void onDismiss();
    }

    private final EditText codeEdit;
    private final TextView applyButton;
    private CodeAddListener listener;

    public ReferralEditTextView(Context context) {
        this(context, null);
    }

    public ReferralEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // The same margin pads the row's sides and three sides of the button; the button gets no
        // right padding because the row already pads that side.
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        setPadding(padding, 0, padding, 0);

        codeEdit = new EditText(context);
        codeEdit.setSingleLine(true);
        codeEdit.setHint(R.string.link_to_payment_option_promo_title);
        codeEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        codeEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                applyCode();
                return true;
            }
            return false;
        });
        // Zero width with weight 1 makes the field take whatever width the button leaves.
        addView(codeEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        applyButton = new TextView(context);
        applyButton.setText(R.string.fragment_referral_code_checked_button);
        applyButton.setTextColor(getResources().getColor(R.color.accent, context.getTheme()));
        applyButton.setPadding(padding, padding, 0, padding);
        applyButton.setOnClickListener(v -> applyCode());
        addView(applyButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setCodeAddListener(CodeAddListener listener) {
        this.listener = listener;
    }

    /**
     * Locks or unlocks the field and the button together, so a code cannot be applied while the
     * field is disabled.
     */
    public void setInteractionEnabled(boolean enabled) {
        codeEdit.setEnabled(enabled);
        applyButton.setEnabled(enabled);
    }

    /**
     * Shows the code the client has now: the promo code, or else a referral code not used yet.
     */
    public void refresh() {
        AppPreferences preferences = AppPreferences.getInstance();
        String code = preferences.getPromoCode();
        // The referral code is shown only when no promo code is stored and a referral is still
        // pending.
        if (TextUtils.isEmpty(code) && preferences.isReferralPending()) {
            code = preferences.getReferralCode();
        }
        codeEdit.setText(code);
        // The caret goes to the end of the code shown, ready for editing.
        codeEdit.setSelection(codeEdit.getText().length());
    }

    private void applyCode() {
        // Trimming makes a field with only spaces count as empty and take the drop branch.
        String code = codeEdit.getText().toString().trim();
        AppPreferences preferences = AppPreferences.getInstance();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before either branch runs.
        imm.hideSoftInputFromWindow(codeEdit.getWindowToken(), 0);

        if (code.isEmpty()) {
            // Clears the promo code and blanks the referral code, so refresh afterwards shows an
            // empty field.
            preferences.clearPromoCode();
            preferences.setReferralCode("");
            if (listener != null) {
                listener.onDismiss();
            }
            return;
        }
        preferences.setPromoCode(code);
        // The referral code is blanked here too, so a code entered by hand replaces a pending
        // referral code.
        preferences.setReferralCode("");
        if (listener != null) {
            listener.onReferralCodeEdited();
        }
    }
}
