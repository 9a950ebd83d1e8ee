/*
 * Shows one route point as an editable field and turns what the user does with it into three Rx
 * streams: text changes, clears and done-key submits. The constructor inflates the layout, fills
 * the inherited icon, title, subtitle and divider views, and wires the text watcher, editor action
 * and clear button. refreshContent refills the field from the selected, initial or base address
 * and then calls updateState. Text put in by code goes through setText, whose settingText flag
 * keeps it out of the change stream. The clear button shows only for non-empty text and gives way
 * to the spinner in the watcher and in setProgressVisible.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import address.Address;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import ru.zenrenix.taxophone.R;

/**
 * The address being searched for: a field the user types into, a clear button and a search
 * spinner. Typing, clearing and submitting are published as streams.
 */
public class AddressInputView extends AddressPresentationView {

    private final EditText editText;
    private final ImageView clearButton;
    private final ProgressBar progressBar;

    /**
     * A PublishSubject keeps no past values, so a subscriber sees only events emitted after it
     * subscribes.
     */
    private final PublishSubject<String> contentChanges = PublishSubject.create();
    private final PublishSubject<Address> addressClears = PublishSubject.create();
    private final PublishSubject<Address> addressSubmits = PublishSubject.create();
    /** Set while the text is put in by code rather than typed. */
    private boolean settingText;

    public AddressInputView(Context context) {
        this(context, null);
    }

    public AddressInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot true puts the layout's views under this view, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.layout_address_input_view, this, true);
        iconView = findViewById(R.id.address_icon);
        editText = findViewById(R.id.address_title);
        // The edit field is also the inherited title view.
        titleView = editText;
        subtitleView = findViewById(R.id.address_subtitle);
        dividerView = findViewById(R.id.address_divider);
        clearButton = findViewById(R.id.address_clear);
        progressBar = findViewById(R.id.address_progress);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // EditText.setText runs this watcher before it returns, so text filled in by
                // refreshContent or clearAddress is not reported as typing.
                if (!settingText) {
                    contentChanges.onNext(s.toString());
                }
                // E.g. "Main" typed while interactable and with no spinner shows the button; the
                // same text while a search runs hides it.
                clearButton.setVisibility(s.length() > 0 && interactable
                        && progressBar.getVisibility() != VISIBLE ? VISIBLE : GONE);
            }
        });
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Only the done action is consumed; other actions return false and keep their default
            // handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addressSubmits.onNext(getTypedAddress());
                return true;
            }
            return false;
        });
        clearButton.setOnClickListener(v -> clearAddress());
    }

    /**
     * What the user types; every change is sent, the caller debounces.
     */
    public Flowable<String> getContentChangeObservable() {
        // LATEST keeps only the newest text when downstream is slow: "Ma", "Mai", "Main" emitted
        // during one slow step leave "Main".
        return contentChanges.toFlowable(BackpressureStrategy.LATEST);
    }

    /**
     * The address that was in the field when it was cleared.
     */
    public Observable<Address> getAddressClearObservable() {
        return addressClears;
    }

    /**
     * The address submitted with the keyboard's done key: the chosen address while its title is
     * untouched, otherwise a new address with the typed title.
     */
    public Observable<Address> getAddressSubmitObservable() {
        return addressSubmits;
    }

    /**
     * Focuses the field with the cursor at the end and shows the keyboard.
     */
    public void getFocus() {
        editText.requestFocus();
        // Puts the cursor after the last character instead of where a tap would place it.
        editText.setSelection(editText.getText().length());
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The spinner replaces the clear button while a search runs.
     */
    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
        // Hiding the spinner shows the button again only if there is text and the view is
        // interactable.
        clearButton.setVisibility(!visible && editText.length() > 0 && interactable ? VISIBLE : GONE);
    }

    @Override
    public String getAddressTitle() {
        return editText.getText().toString();
    }

    @Override
    public void refreshContent() {
        // Any type other than DEPARTURE or ARRIVAL gets the stop icon and the stop hint.
        iconView.setImageResource(addressType == AddressType.DEPARTURE ? R.drawable.ic_departure
                : addressType == AddressType.ARRIVAL ? R.drawable.ic_arrival : R.drawable.ic_stop);
        editText.setHint(addressType == AddressType.DEPARTURE ? getResources().getString(R.string.departure_address_lable)
                : addressType == AddressType.ARRIVAL ? getResources().getString(R.string.arrival_address_lable)
                : getStopTypeString());
        // The selected address wins over the initial one, and that over the base address; with
        // none of them the field is emptied.
        String title = selectedAddress != null ? selectedAddress.getTitle()
                : initialAddress != null ? initialAddress.getTitle()
                : address != null ? address.getTitle() : null;
        setText(title);
        updateState();
    }

    @Override
    public void updateState() {
        // Both the interactable flag and the crew type must allow editing; touch focus also needs
        // the inherited focusable flag.
        boolean enabled = interactable && isCrewTypeAllowed();
        editText.setEnabled(enabled);
        editText.setFocusableInTouchMode(enabled && focusable);
        clearButton.setVisibility(enabled && editText.length() > 0 ? VISIBLE : GONE);
    }

    @Override
    protected void onInteractableChanged() {
        updateState();
    }

    private void setText(String text) {
        // The flag is set only for the length of the setText call, during which the watcher runs.
        settingText = true;
        editText.setText(text);
        settingText = false;
    }

    private Address getTypedAddress() {
        // The trimmed text is compared with the selected title: "Main St " still yields the
        // selected address with its details, while any other text yields a new Address built from
        // the text alone.
        String typed = getAddressTitle().trim();
        if (selectedAddress != null && TextUtils.equals(typed, selectedAddress.getTitle())) {
            return selectedAddress;
        }
        return new Address(typed);
    }

    private void clearAddress() {
        // Taken before selectedAddress is nulled; with no selection, the typed text is wrapped so
        // the clear stream always gets an address.
        Address cleared = selectedAddress != null ? selectedAddress : new Address(getAddressTitle());
        selectedAddress = null;
        setText(null);
        addressClears.onNext(cleared);
        // setText(null) was kept out of the stream, so the empty text is sent by hand to let
        // search subscribers see the field emptied.
        contentChanges.onNext("");
        editText.requestFocus();
    }
}
