/*
 * Shows a phone field formatted by the phone mask from AuthProvider, with a clear button and a
 * done key, and reports the client's edits to a PhoneListener. updateView fills the field from the
 * updated order's phone only in created-order mode, and otherwise with the phone prefix. Every
 * fill made by the code goes through setPhone, which raises settingText so the text watcher does
 * not report it as typing. getPhoneNumber returns the text with its mask characters, or "" when
 * its digits are only the prefix.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import auth.AuthProvider;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The phone of the person the car is ordered for, typed in the company's phone mask. For an order
 * being changed it starts from that order's phone.
 */
public class PhoneToDialView extends BaseView {

    /**
     * Every event has an empty default, so a host handles only the ones it needs.
     */
    public interface PhoneListener {
        /**
         * Fired only for edits the client makes, not for text written by setPhone.
         */
        default void onPhoneChanged() {
        }

        /**
         * Fired after the clear button has put the field back to the bare prefix.
         */
        default void onPhoneCleared() {
        }

        /** The keyboard's done key was pressed. */
        default void onPhoneDone() {
        }
    }

    private final EditText phoneEdit;
    private PhoneListener listener;
    /**
     * Uses MenuCommentView's mode enum; only CREATED_ORDER changes what updateView loads.
     */
    private MenuCommentView.WorkMode workMode = MenuCommentView.WorkMode.UNCREATED_ORDER;
    private CreatedOrder updatedOrder;
    /**
     * True only while setPhone writes text, so afterTextChanged can tell that write apart from
     * typing.
     */
    private boolean settingText;

    public PhoneToDialView(Context context) {
        this(context, null);
    }

    public PhoneToDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_phone_to_dial_view, this, true);
        phoneEdit = findViewById(R.id.phone_to_dial_edit);
        ImageView clearButton = findViewById(R.id.phone_to_dial_clear);
        // When the mask is null, no watcher is installed and the field takes unformatted text.
        String mask = AuthProvider.getInstance().getPhoneMask();
        if (mask != null) {
            // Each '#' in the mask becomes '_', which the underscore parser reads as a digit slot;
            // a terminated mask takes no input past its last slot.
            new MaskFormatWatcher(MaskImpl.createTerminated(
                    new UnderscoreDigitSlotsParser().parseSlots(mask.replace('#', '_')))).installOn(phoneEdit);
        }
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips the notification while setPhone is writing, so loading or clearing the
                // phone never fires onPhoneChanged.
                if (!settingText && listener != null) {
                    listener.onPhoneChanged();
                }
            }
        });
        // Only the done action is consumed, and it closes the keyboard; any other action returns
        // false and is left to the default handling.
        phoneEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideInput();
                if (listener != null) {
                    listener.onPhoneDone();
                }
                return true;
            }
            return false;
        });
        // setPhone(null) writes the prefix without firing onPhoneChanged, so the host gets only
        // onPhoneCleared.
        clearButton.setOnClickListener(v -> {
            setPhone(null);
            if (listener != null) {
                listener.onPhoneCleared();
            }
        });
    }

    public void setListener(PhoneListener listener) {
        this.listener = listener;
    }

    public void setWorkMode(MenuCommentView.WorkMode workMode) {
        this.workMode = workMode;
    }

    public CreatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    public void setUpdatedOrder(CreatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    /**
     * The typed number with its mask characters, or "" when only the prefix is there.
     */
    public String getPhoneNumber() {
        String phone = phoneEdit.getText().toString();
        // Keeps only digits and '+' before comparing. With a prefix of "+7", text showing only
        // "+7" and empty mask slots reduces to "+7" and yields "".
        return phone.replaceAll("[^0-9+]", "").equals(AuthProvider.getInstance().getPhonePrefix()) ? "" : phone;
    }

    @Override
    protected void updateView() {
        // In uncreated-order mode, or with no order set, the phone is null and setPhone shows the
        // prefix.
        String phone = workMode == MenuCommentView.WorkMode.CREATED_ORDER && updatedOrder != null
                ? updatedOrder.getPhone() : null;
        setPhone(phone);
    }

    /**
     * Back to just the company's prefix.
     */
    public void resetPhone() {
        setPhone(null);
    }

    public void hideInput() {
        phoneEdit.clearFocus();
        hideKeyboard(phoneEdit);
    }

    private void setPhone(String phone) {
        settingText = true;
        // A null or empty phone falls back to the prefix, so the field never starts blank.
        phoneEdit.setText(phone == null || phone.isEmpty() ? AuthProvider.getInstance().getPhonePrefix() : phone);
        // Moves the caret to the end so typing continues after the prefix.
        phoneEdit.setSelection(phoneEdit.getText().length());
        settingText = false;
    }
}
