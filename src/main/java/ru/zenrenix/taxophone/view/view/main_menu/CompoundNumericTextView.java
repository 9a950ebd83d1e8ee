/*
 * A single text field for the entrance or apartment of the order's destination address, with a
 * clear button and helper text in a TextInputLayout. refreshContent loads the value from
 * OrderManager, sets the hint and adds input filters for the chosen input type. A text watcher
 * shows the clear button only while there is text and, for the entrance, shows the required hint
 * while the field is empty. The IME Done action goes to the DoneListener. The watcher and the
 * editor listener are active only while the view is attached to a window.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.NumericInputFilter;
import ru.zenrenix.taxophone.view.view.base.TextInputFilter;

import helpers.NumberFormatter;

import app.order.OrderManager;

import address.Address2;

public class CompoundNumericTextView extends BaseView {
    private TextInputLayout inputLayout;
    private TextInputEditText editText;
    private ImageView clearButton;

    private TextWatcher watcher;
    private TextView.OnEditorActionListener editorActionListener;

    /**
     * In NONE the watcher does nothing and refreshContent loads no value.
     */
    private CompoundNumericTextView.DisplayType displayType = CompoundNumericTextView.DisplayType.NONE;

    private DoneListener doneListener;
    /**
     * Stays null until setNumericInput; with null, applyInputFilters writes back only the existing
     * filters.
     */
    private InputType inputType;

    public enum DisplayType {
        ENTRANCE,
        APARTMENT,
        NONE
    }

    public enum InputType {
        NUMBERS,
        TEXT
    }

    public CompoundNumericTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void addWatcher() {
        editText.addTextChangedListener(watcher);
    }

    private void setClearClickListener() {
        clearButton.setOnClickListener(this::clearText);
    }

    private void setupFocusListener() {
        editText.setOnFocusChangeListener(this::onFocusChanged);
    }

    private void removeWatcher() {
        editText.removeTextChangedListener(watcher);
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_numeric_text_view, this, true);

        bindViews();
        setClearClickListener();
        setupFocusListener();
        // Created once so that the same instances can be added on attach and removed on detach.
        watcher = getWatcher();
        editorActionListener = getActionListener();
    }

    private void bindViews() {
        inputLayout = findViewById(R.id.entrance_layout);
        editText = findViewById(R.id.entrance_content);
        clearButton = findViewById(R.id.clear_entrance);
    }

    private void clearText(View v) {
        // Clearing fires the watcher, which hides the clear button and may show the required hint.
        editText.setText(null);
    }

    private void onFocusChanged(View v, boolean hasFocus) {
        if (hasFocus && editText.getText() != null) {
            // Moves the cursor to the end of the text on focus.
            editText.setSelection(editText.getText().length());
        }
    }

    private TextView.OnEditorActionListener getActionListener() {
        return this::onEditorAction;
    }

    private TextWatcher getWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (displayType == DisplayType.ENTRANCE || displayType == DisplayType.APARTMENT) {
                    // A single space, not null, keeps the helper text enabled, because
                    // setHelperMessage disables it for null.
                    String message = " ";

                    if (s == null || s.toString().isEmpty()) {
                        clearButton.setVisibility(View.GONE);
                        if (displayType == DisplayType.ENTRANCE && OrderManager.getInstance().isEntranceRequired()) {
                            message = getResources().getString(R.string.address_editable_entrance_required_hint);
                        }
                    } else {
                        clearButton.setVisibility(View.VISIBLE);
                    }

                    setHelperMessage(message, true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (doneListener != null) {
                doneListener.onDone();
            }
        }

        // Returning false leaves the event unconsumed, so the default handling for the action
        // still runs.
        return false;
    }

    private void removeEditorListener() {
        editText.setOnEditorActionListener(null);
    }

    /**
     * Unlike the entrance, the apartment leaves the helper message as it is.
     */
    private void showApartmentContent() {
        Address2 address = OrderManager.getInstance().getDestinationAddress();

        if (address != null) {
            editText.setText(address.getApartment());
        }

        inputLayout.setHint(NumberFormatter.format(getResources().getString(R.string.apartment_label)));
    }

    private void addEditorListener() {
        editText.setOnEditorActionListener(editorActionListener);
    }

    private void showEntranceContent() {
        Address2 address = OrderManager.getInstance().getDestinationAddress();

        if (address != null) {
            editText.setText(address.getEntrance());
        }

        inputLayout.setHint(R.string.address_editable_entrance);

        // This runs after setText, so if the watcher is attached its message is replaced here;
        // null disables the helper text.
        String message = null;

        if (OrderManager.getInstance().isEntranceRequired()) {
            // The hint appears only when the entrance is required and a destination address exists
            // with an empty entrance.
            if (address != null && TextUtils.isEmpty(address.getEntrance())) {
                message = getResources().getString(R.string.address_editable_entrance_required_hint);
            }
        }

        setHelperMessage(message, true);
    }

    private void applyInputFilters() {
        // Keeps the filters already on the field and adds one that matches inputType, together
        // with the matching keyboard class.
        ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(editText.getFilters()));

        InputFilter inputFilter;
        if (inputType == InputType.TEXT) {
            editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
            inputFilter = new TextInputFilter();
            filters.add(inputFilter);
        } else if (inputType == InputType.NUMBERS) {
            editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            inputFilter = new NumericInputFilter();
            filters.add(inputFilter);
        }

        InputFilter[] inputFilters = new InputFilter[filters.size()];
        filters.toArray(inputFilters);

        editText.setFilters(inputFilters);
    }

    @Override
    protected void refreshContent() {
        if (displayType == DisplayType.ENTRANCE) {
            showEntranceContent();
        } else if (displayType == DisplayType.APARTMENT) {
            showApartmentContent();
        }

        applyInputFilters();
    }

    /**
     * Trimmed text, or an empty string when the field holds no text.
     */
    public String getContent() {
        if (editText.getText() != null) {
            return editText.getText().toString().trim();
        } else {
            return "";
        }
    }

    public TextInputEditText getEditableView() {
        return editText;
    }

    public void setNumericInput() {
        this.inputType = InputType.NUMBERS;
    }

    public void setHelperMessage(String message, boolean warning) {
        if (message == null) {
            inputLayout.setHelperTextEnabled(false);
            inputLayout.setHelperText(null);
        } else {
            inputLayout.setHelperTextEnabled(true);
            inputLayout.setHelperText(message);

            // A warning is shown in the platform's dark red; other messages use the order history
            // color.
            @ColorRes int textColor = warning ? android.R.color.holo_red_dark : R.color.order_history_text_color;

            ColorStateList colorStateList = AppCompatResources.getColorStateList(getContext(), textColor);
            inputLayout.setHelperTextColor(colorStateList);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        addWatcher();
        addEditorListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeWatcher();
        removeEditorListener();
        super.onDetachedFromWindow();
    }

    public void setAction(int imeAction) {
        editText.setImeOptions(imeAction);
    }

    public void setDisplayType(CompoundNumericTextView.DisplayType displayType) {
        // A null type is ignored, so the previous type stays.
        if (displayType != null) {
            this.displayType = displayType;
        }
    }

    public void setListener(DoneListener listener) {
        this.doneListener = listener;
    }

    public interface DoneListener {
        void onDone();
    }
}
