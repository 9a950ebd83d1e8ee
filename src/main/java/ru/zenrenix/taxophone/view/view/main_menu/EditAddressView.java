/*
 * Shows one editable address, with a title field, an optional subtitle and an entrance field that
 * appears only for advanced orders. Callers pick what to show with setCurrentAddress or
 * setPendingAddress, which clear each other, and updateView then fills the fields from whichever
 * is set. Text watchers turn user typing into emissions on the title and entrance observables and
 * into AddressService queries. The IME Done action emits a submit event. Text set by code carries
 * TAG_NON_USER_EDITING, so the watchers can handle it apart from typing. A ConstraintLayout
 * guideline splits the row at 1.0 (no entrance), 0.67 or 0.33 (entrance focused), and animated
 * changes end in onTransitionEnd, which re-sets both texts and picks the entrance hint.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.transition.Scene;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import address.Address;

import subjects.ValueSubject;

import relays.ValueRelay;

import addresses.AddressDisplayType;

import analytics.Analytics;

import crewtypes.CrewTypeManager;

import search.AddressService;

import screen.ScreenUtils;

import origin.AddressOrigin;

import geo.GeoAddress;

import transitions.LayoutChangeTransition;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import app.order.OrderManager;

public class EditAddressView extends BaseView implements Transition.TransitionListener {

    /**
     * Tag value that hasTag looks for inside the watchers; while it is set, the title watcher
     * skips user-edit handling and the entrance watcher skips its change emission.
     */
    private static final String TAG_NON_USER_EDITING = "TAG_NON_USER_EDITING";

    private ConstraintLayout rootLayout;
    private NonSelectionCustomEditText titleEdit;
    private TextView subtitleView;
    private View bottomDivider;
    private NonSelectionCustomEditText entranceEdit;
    private TextView entranceLabel;
    private View entranceDivider;
    private Group entranceGroup;
    private ImageView iconView;
    private ImageView clearEntranceButton;
    private ImageView clearTitleButton;
    private View progressBar;
    /**
     * Set only through setViewExpanded; the focus helpers open the keyboard only while this is
     * true.
     */
    private boolean viewExpanded;

    private AddressDisplayType addressType;
    /**
     * When true, updateView focuses the entrance instead of the title and wins over focusOnResume;
     * it also stops updateEntranceVisibility from compacting the layout, since updateView does
     * that itself.
     */
    private boolean focusEntranceFirst;
    private boolean focusOnResume;

    /**
     * Set to true by every title watcher callback, tagged or not, and reset to false at the end of
     * updateView, so it reflects only changes made after the last refresh.
     */
    private boolean titleChanged;
    /**
     * Cleared only for the duration of a synthetic IME_ACTION_DONE in submitTitleEdit or
     * submitEntranceEdit, so the editor-action handlers run but emit nothing.
     */
    private boolean editorActionEnabled;

    private TextWatcher titleWatcher;
    private TextWatcher entranceWatcher;

    /**
     * Receives the title text from the title watcher, both for user edits and for tagged updates
     * of resolved map addresses.
     */
    private final ValueSubject<String> addressTitleSubject = ValueSubject.create();
    /**
     * Emits the Address built in onTitleEditorAction when the user presses Done on the title
     * field.
     */
    private final ValueRelay<Address> addressSubmitSubject = ValueRelay.create();
    /**
     * Emits the entrance text on each untagged entrance change, including clears and the setText
     * calls in updateView and clearFields.
     */
    private final ValueRelay<String> entranceChangeSubject = ValueRelay.create();
    private final ValueRelay<String> entranceSubmitSubject = ValueRelay.create();
    /**
     * At most one of pendingAddress and currentAddress is non-null after either setter runs,
     * because each setter nulls the other.
     */
    private GeoAddress pendingAddress;
    private Address currentAddress = null;

    public EditAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        editorActionEnabled = true;
        initViews();
    }

    /**
     * Called from onLayout with the frame just assigned, so the stored layout height follows the
     * measured size, for example top 100 and bottom 260 give 160.
     */
    private void adjustHeight(int top, int bottom) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = bottom - top;
        setLayoutParams(layoutParams);
        requestLayout();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without attaching so the returned root is the layout's own view, which is then
        // added as the only child here.
        View rootView = inflater.inflate(R.layout.layout_editable_address_view, this, false);
        addView(rootView);
        rootLayout = rootView.findViewById(R.id.address_view_root);
        iconView = rootView.findViewById(R.id.address_icon);
        titleEdit = rootView.findViewById(R.id.address_title_edit_text);
        titleEdit.setType(NonSelectionCustomEditText.Type.ADDRESS);
        titleEdit.applyType();
        subtitleView = rootView.findViewById(R.id.address_subtitle);
        bottomDivider = rootView.findViewById(R.id.address_bottom_divider);
        entranceEdit = rootView.findViewById(R.id.entrance_edit_text);
        entranceEdit.setType(NonSelectionCustomEditText.Type.ENTRANCE);
        entranceEdit.applyType();
        entranceGroup = rootView.findViewById(R.id.entrance_group);
        entranceLabel = rootView.findViewById(R.id.entrance_label);
        entranceDivider = rootView.findViewById(R.id.entrance_bottom_divider);
        clearTitleButton = rootView.findViewById(R.id.clear_title_image_view);
        clearEntranceButton = rootView.findViewById(R.id.clear_entrance_image_view);
        progressBar = findViewById(R.id.address_updating_progress_bar);

        setupAddressClickable(rootView);
        // The advanced-order check runs once, at construction, so the entrance overlay listener
        // depends on the order mode at that moment.
        if (OrderManager.getInstance().isAdvancedOrder()) {
            setupEntranceClickable(rootView);
        }

        setupTitleWatcher();
        setupEntranceWatcher();
        setupTitleClearListener();
        setupEntranceClearListener();

        titleEdit.setOnTouchListener((v, event) -> onTitleTouchForCrew(v, event));

        if (OrderManager.getInstance().isAdvancedOrder()) {
            entranceEdit.setOnTouchListener((v, event) -> onEntranceTouch(v, event));
        }

        titleEdit.setOnTouchListener((v, event) -> onTitleTouch(v, event));
    }

    private void setupAddressClickable(@NonNull View rootView) {
        rootView.findViewById(R.id.address_clickable).setOnTouchListener((v, event) -> onAddressClickableTouch(v, event));
    }

    private void setupEntranceClickable(@NonNull View rootView) {
        rootView.findViewById(R.id.entrance_clickable).setOnTouchListener((v, event) -> onEntranceClickableTouch(v, event));
    }

    /**
     * isShown covers this view and all its ancestors; the global visible rect is then tested for
     * any overlap with the full screen rect, and Rect.intersect returns false when there is none.
     */
    private boolean isVisibleOnScreen() {
        if (!isShown()) {
            return false;
        }
        Rect actualPosition = new Rect();
        getGlobalVisibleRect(actualPosition);
        Rect screen = new Rect(0, 0, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
        return actualPosition.intersect(screen);
    }

    /**
     * True when some text editor is currently connected to the input method, which the focus
     * helpers use to avoid opening the keyboard twice.
     */
    private boolean isKeyboardAccepting() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return inputMethodManager != null && inputMethodManager.isAcceptingText();
    }

    /**
     * Null-safe tag comparison: a missing view or a missing tag both count as not tagged.
     */
    private static boolean hasTag(EditText editText, String tag) {
        return editText != null && editText.getTag() != null && editText.getTag().equals(tag);
    }

    /**
     * Builds the submitted address in order of preference: the pending geo address, then the
     * current address, then a new Address from the raw field text. Returns false so the framework
     * still applies its default Done handling.
     */
    private boolean onTitleEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (editorActionEnabled && actionId == EditorInfo.IME_ACTION_DONE) {
            Address address = null;
            if (pendingAddress != null) {
                address = new Address(pendingAddress);
            } else if (currentAddress != null) {
                address = currentAddress;
            } else {
                address = new Address(textView.getText().toString());
            }
            addressSubmitSubject.emit(address);
        }
        return false;
    }

    /**
     * Emits the raw entrance text on Done unless submitEntranceEdit has disabled editor actions;
     * returns false so default handling continues.
     */
    private boolean onEntranceEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (editorActionEnabled && actionId == EditorInfo.IME_ACTION_DONE) {
            entranceSubmitSubject.emit(textView.getText().toString());
        }
        return false;
    }

    /**
     * Gaining focus widens the entrance to the 0.33 guideline; losing it animates back to 0.67 and
     * logs a fill or remove event depending on whether text remains.
     */
    private void onEntranceFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            expandEntranceLayout();
            Analytics.getInstance().logEvent("on_entrance_edit", new Bundle());
        } else {
            animateToDefaultLayout();
            if (!(entranceEdit.getText() != null ? entranceEdit.getText().toString() : "").isEmpty()) {
                Analytics.getInstance().logEvent("on_entrance_fill", new Bundle());
            } else {
                Analytics.getInstance().logEvent("on_entrance_remove", new Bundle());
            }
        }
    }

    /**
     * onEditorAction calls the listener synchronously, so clearing the flag before and restoring
     * it after silences onTitleEditorAction for this one call only.
     */
    private void submitTitleEdit() {
        editorActionEnabled = false;
        titleEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editorActionEnabled = true;
    }

    private void submitEntranceEdit() {
        editorActionEnabled = false;
        entranceEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editorActionEnabled = true;
    }

    // для открытия клавы на экране выбора позывного
    private boolean onTitleTouchForCrew(View view, MotionEvent event) {
        // Posted so the activity is asked to show the keyboard after the current touch event has
        // been handled.
        titleEdit.post(() -> {
            if (getContext() instanceof SelectCrewActivity) {
                SelectCrewActivity selectCrewActivity = ((SelectCrewActivity) getContext());
                selectCrewActivity.showKey(titleEdit);
            }
        });
        return false;
    }

    /**
     * Requests focus and the keyboard on every touch action, not only on release. performClick on
     * ACTION_UP keeps accessibility click handling, and returning false lets the EditText still
     * handle the touch itself, for example to place the cursor.
     */
    private boolean onEntranceTouch(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            entranceEdit.requestFocus();
            imm.showSoftInput(entranceEdit, 0);
        }
        if (MotionEvent.ACTION_UP == event.getAction()) {
            entranceEdit.performClick();
        }
        return false;
    }

    private boolean onTitleTouch(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            titleEdit.requestFocus();
            imm.showSoftInput(titleEdit, 0);
        }
        if (MotionEvent.ACTION_UP == event.getAction()) {
            titleEdit.performClick();
        }
        return false;
    }

    /**
     * Touches on the overlay above the title are handled only on release: focus is scheduled if
     * the field lacks it, and the release event is forwarded to the field when canReceiveTouch
     * allows it. Returning false leaves the overlay's own handling in place.
     */
    private boolean onAddressClickableTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && titleEdit != null) {
            if (!titleEdit.hasFocus()) {
                focusTitleLater();
            }
            if (titleEdit.canReceiveTouch()) {
                titleEdit.dispatchTouchEvent(event);
            }
        }
        return false;
    }

    private boolean onEntranceClickableTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && entranceEdit != null) {
            if (!entranceEdit.hasFocus()) {
                focusEntranceLater();
            }
            if (entranceEdit.canReceiveTouch()) {
                entranceEdit.dispatchTouchEvent(event);
            }
        }
        return false;
    }

    /**
     * The keyboard opens only when the view is expanded, on screen and no editor is already
     * accepting text, but focus is requested in every case.
     */
    private void focusTitleWithKeyboard() {
        if (viewExpanded && isVisibleOnScreen() && !isKeyboardAccepting()) {
            showKeyboard();
        }
        titleEdit.requestFocus();
    }

    private void focusEntranceWithKeyboard() {
        if (viewExpanded && isVisibleOnScreen() && !isKeyboardAccepting()) {
            showKeyboard();
        }
        entranceEdit.requestFocus();
    }

    /**
     * Setting null clears the field as an untagged change, so the entrance watcher emits an empty
     * string and hides the clear button.
     */
    private void onEntranceClearClick(View view) {
        entranceEdit.setText(null);
    }

    /**
     * The untagged clear reaches the title watcher, which emits an empty title, clears any
     * subtitle and sets an empty search query.
     */
    private void onTitleClearClick(View view) {
        titleEdit.setText(null);
        Analytics.getInstance().logEvent("on_address_remove_by_x", new Bundle());
    }

    /**
     * Moves the guideline to 0.67 at once, with no transition, so onTransitionEnd is not called.
     */
    private void animateToCompactLayout() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 0.67f);
        constraintSet.applyTo(rootLayout);
    }

    /**
     * Same 0.67 guideline as the compact layout, but animated. go is called before applyTo so the
     * constraint change is picked up by the transition, and this view is registered so
     * onTransitionEnd runs when it finishes. Dividers and the short hint are switched without
     * animation.
     */
    private void animateToDefaultLayout() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 0.67f);
        TransitionSet transitionSet = new LayoutChangeTransition();
        transitionSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        transitionSet.addListener(this);
        TransitionManager.go(new Scene(rootLayout), transitionSet);
        constraintSet.applyTo(rootLayout);

        entranceDivider.setVisibility(INVISIBLE);
        bottomDivider.setVisibility(VISIBLE);

        showEntranceHint();
    }

    /**
     * Posted so focusing happens after the current event or layout pass; does nothing before the
     * field exists.
     */
    private void focusEntranceLater() {
        if (entranceEdit == null) {
            return;
        }
        entranceEdit.post(this::focusEntranceWithKeyboard);
    }

    private void showEntranceHintWithComment() {
        // Produces the entrance label followed by ", " and the apartment or comment label from
        // getCommentString.
        String hint = getContext().getString(R.string.address_editable_entrance) + ", " + getCommentString();
        entranceLabel.setText(hint);
    }

    private void setupEntranceClearListener() {
        clearEntranceButton.setOnClickListener(this::onEntranceClearClick);
    }

    private void setupTitleClearListener() {
        clearTitleButton.setOnClickListener(this::onTitleClearClick);
    }

    /**
     * Uses the apartment label when the selected crew type uses apartments, and the generic
     * entrance comment when it does not or when no crew type is selected.
     */
    private String getCommentString() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        return crewType != null && crewType.usesApartment()
                ? getContext().getString(R.string.apartment_label)
                : getContext().getString(R.string.address_editable_entrance_comment);
    }

    private void showEntranceHint() {
        String entranceHint = getContext().getString(R.string.address_editable_entrance);
        entranceLabel.setText(entranceHint);
    }

    // the tag marks programmatic changes so the text watchers can tell them from user input
    private static void setTextWithTag(EditText view, String text, String tag) {
        view.setTag(tag);
        view.setText(text);
        view.setTag(null);
    }

    /**
     * For advanced orders the entrance group is shown and the row compacted to 0.67 unless
     * focusEntranceFirst is set. Otherwise the entrance and its clear button are hidden and the
     * guideline goes to 1.0, so the title gets the full width.
     */
    private void updateEntranceVisibility() {
        if (OrderManager.getInstance().isAdvancedOrder()) {
            entranceGroup.setVisibility(VISIBLE);
            if (!focusEntranceFirst) {
                animateToCompactLayout();
            }
        } else {
            entranceGroup.setVisibility(GONE);
            clearEntranceButton.setVisibility(GONE);
            collapseEntranceLayout();
        }
    }

    /**
     * Re-sets the same title in two tagged steps, first empty and then the saved text. Each step
     * runs the title watcher as a non-user change, which re-emits the title for resolved map
     * addresses and marks titleChanged.
     */
    private void notifyTitleChanged() {
        if (titleEdit.getText() != null) {
            String title = titleEdit.getText().toString();
            setTextWithTag(titleEdit, "", TAG_NON_USER_EDITING);
            setTextWithTag(titleEdit, title, TAG_NON_USER_EDITING);
        }
    }

    /**
     * Runs after a transition, when widths reflect the new guideline. With the title narrower than
     * the entrance (0.33 split) the long hint is shown, with it wider (0.67 split) the short one,
     * and with equal widths the label is left unchanged.
     */
    private void updateHintByWidth() {
        if (titleEdit.getWidth() < entranceEdit.getWidth()) {
            showEntranceHintWithComment();
        } else if (titleEdit.getWidth() > entranceEdit.getWidth()) {
            showEntranceHint();
        }
    }

    /**
     * Tagged re-set of the entrance text, so the entrance watcher only refreshes the clear button
     * and emits nothing.
     */
    private void notifyEntranceChanged() {
        if (entranceEdit.getText() != null) {
            String entrance = entranceEdit.getText().toString();
            setTextWithTag(entranceEdit, "", TAG_NON_USER_EDITING);
            setTextWithTag(entranceEdit, entrance, TAG_NON_USER_EDITING);
        }
    }

    /**
     * Always pins the title's top to the root. With a subtitle, the title's bottom is chained to
     * the subtitle and the subtitle's bottom to the root with the small margin. Without one, the
     * title's own bottom takes that margin to the root.
     */
    private void setSubtitleConstraints(boolean isEmptySubtitle) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.connect(R.id.address_title_edit_text, ConstraintSet.TOP, R.id.address_view_root, ConstraintSet.TOP, 0);
        int anchorView = R.id.address_title_edit_text;
        if (!isEmptySubtitle) {
            constraintSet.connect(R.id.address_title_edit_text, ConstraintSet.BOTTOM, R.id.address_subtitle, ConstraintSet.TOP, 0);
            anchorView = R.id.address_subtitle;
        }
        constraintSet.connect(anchorView, ConstraintSet.BOTTOM, R.id.address_view_root, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.small_margin));
        constraintSet.applyTo(rootLayout);
    }

    /**
     * Tagged, so the title watcher treats this as a programmatic change and neither queries
     * AddressService nor clears the subtitle.
     */
    private void setAddressTitle(String title) {
        setTextWithTag(titleEdit, title, TAG_NON_USER_EDITING);
    }

    private void setupTitleWatcher() {
        titleEdit.setHint(R.string.favorite_addr_activity_new_addr_hint);
        titleWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Cancels any running search before every change, tagged or not.
                AddressService.getInstance().cancelSearch();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A tagged change means code set the text; anything else is treated as typing.
                boolean edit = hasTag(titleEdit, TAG_NON_USER_EDITING);
                boolean notifyChangesWithEvent = !edit;
                String title = s.toString();

                titleChanged = true;
                clearTitleButton.setVisibility(!TextUtils.isEmpty(title) ? VISIBLE : INVISIBLE);
                if (notifyChangesWithEvent) {
                    // For DOUBLE_GIS addresses whose text contains "(" followed by the locality,
                    // the text is split around each such occurrence and the pieces are rejoined
                    // with single spaces before being emitted.
                    if (currentAddress != null && currentAddress.getSource().equals(AddressOrigin.GeocoderSource.DOUBLE_GIS) && title.contains("(" + currentAddress.getLocality())) {
                        String joinedTitle = TextUtils.join(" ", title.split("\\(" + currentAddress.getLocality()));
                        addressTitleSubject.emit(joinedTitle);
                    } else {
                        addressTitleSubject.emit(title);
                    }
                    // Emptying the title by hand also hides and clears a non-empty subtitle and
                    // switches the constraints to the no-subtitle layout.
                    if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(subtitleView.getText().toString())) {
                        subtitleView.setText(null);
                        subtitleView.setVisibility(INVISIBLE);
                        setSubtitleConstraints(true);
                    }
                    AddressService.getInstance().setQuery(title);
                } else {
                    // For code-driven changes the title is emitted only for resolved addresses
                    // that came from the map: DOUBLE_GIS addresses emit their stored title, others
                    // the field text.
                    boolean updateForMap = currentAddress != null && currentAddress.isFromMap();
                    if (updateForMap && currentAddress.isResolved()) {
                        if (currentAddress.getSource().equals(AddressOrigin.GeocoderSource.DOUBLE_GIS)) {
                            addressTitleSubject.emit(currentAddress.getTitle());
                        } else {
                            addressTitleSubject.emit(title);
                        }
                    }
                }
            }
        };

        titleEdit.addTextChangedListener(titleWatcher);

        titleEdit.setOnEditorActionListener((textView, actionId, event) -> onTitleEditorAction(textView, actionId, event));
    }

    private void setupEntranceWatcher() {
        entranceWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String entrance = s.toString();

                // Only untagged changes are emitted, but the clear button tracks every change.
                if (!hasTag(entranceEdit, TAG_NON_USER_EDITING)) {
                    entranceChangeSubject.emit(entrance);
                }
                clearEntranceButton.setVisibility(!TextUtils.isEmpty(entrance) ? VISIBLE : INVISIBLE);
            }
        };

        entranceEdit.addTextChangedListener(entranceWatcher);

        entranceEdit.setOnEditorActionListener((textView, actionId, event) -> onEntranceEditorAction(textView, actionId, event));
        entranceEdit.setOnFocusChangeListener((v, hasFocus) -> onEntranceFocusChanged(v, hasFocus));
    }

    /**
     * Guideline at 1.0 gives the title the whole row; applied at once without animation.
     */
    private void collapseEntranceLayout() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 1.00f);
        constraintSet.applyTo(rootLayout);
    }

    /**
     * Animated move to the 0.33 guideline with this view as transition listener, then the entrance
     * divider replaces the bottom one and the long hint with comment is shown.
     */
    private void expandEntranceLayout() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 0.33f);
        TransitionSet transitionSet = new LayoutChangeTransition();
        transitionSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        transitionSet.addListener(this);
        TransitionManager.go(new Scene(rootLayout), transitionSet);
        constraintSet.applyTo(rootLayout);

        entranceDivider.setVisibility(VISIBLE);
        bottomDivider.setVisibility(INVISIBLE);

        showEntranceHintWithComment();
    }

    /**
     * Both submits are posted to run later on the UI thread, each firing Done with the
     * editor-action handlers disabled, so no submit events are emitted.
     */
    public void submitEdits() {
        titleEdit.post(() -> submitTitleEdit());
        entranceEdit.post(() -> submitEntranceEdit());
    }

    public boolean isTitleChanged() {
        return titleChanged;
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        notifyTitleChanged();
        notifyEntranceChanged();
        updateHintByWidth();
    }

    public boolean isEntranceFocused() {
        return entranceEdit.hasFocus();
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }

    /**
     * Renders currentAddress if set, otherwise pendingAddress, otherwise clears the fields; then
     * applies the icon and entrance rules for addressType and the requested focus.
     */
    @Override
    protected void updateView() {
        if (currentAddress != null) {
            String title = "";
            if (currentAddress.isOnlyCoordinates()) {
                title = getResources().getString(R.string.address_view_only_coordinates);
            } else {
                title = currentAddress.getTitle();
                // Adds a trailing ", " when the address has no house and its title has none yet,
                // for example "Main St" becomes "Main St, ", so the user can go on typing the
                // house.
                if (TextUtils.isEmpty(currentAddress.getHouse()) && !currentAddress.getTitle().contains(", ")) {
                    title += ", ";
                }
            }
            setAddressTitle(title);
            if (!TextUtils.isEmpty(currentAddress.getSubtitle())) {
                subtitleView.setText(currentAddress.getSubtitle());
                subtitleView.setVisibility(VISIBLE);
                setSubtitleConstraints(false);
            } else {
                subtitleView.setText(null);
                subtitleView.setVisibility(INVISIBLE);
                setSubtitleConstraints(true);
            }
            if (!TextUtils.isEmpty(currentAddress.getEntrance()) && OrderManager.getInstance().isAdvancedOrder()) {
                // Untagged set, so the entrance watcher also emits this value on
                // entranceChangeSubject; the cursor is then moved to the end.
                entranceEdit.setText(currentAddress.getEntrance());
                entranceEdit.setSelection(entranceEdit.getText() != null ? entranceEdit.getText().length() : 0);
            }
            if (OrderManager.getInstance().isAdvancedOrder())
                clearEntranceButton.setVisibility(!TextUtils.isEmpty(currentAddress.getEntrance()) ? VISIBLE : INVISIBLE);
            clearTitleButton.setVisibility(TextUtils.isEmpty(currentAddress.getTitle()) ? INVISIBLE : VISIBLE);
        } else if (pendingAddress != null) {
            if (AddressService.getInstance().getActiveAddress() != null) {
                // If the title is focused while a search address is active, focus is requested
                // again about 500 ms later on the main looper.
                if (titleEdit.hasFocus()) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::focusTitleLater, 500);
                }
                setAddressTitle(pendingAddress.isOnlyCoordinates() ? getResources().getString(R.string.address_view_only_coordinates) : pendingAddress.getTitle());
            } else {
                setAddressTitle(pendingAddress.isOnlyCoordinates() ? getResources().getString(R.string.address_view_only_coordinates) : pendingAddress.getTitle());
            }
            setSubtitle(pendingAddress.getSubtitle());
            if (!TextUtils.isEmpty(pendingAddress.getEntrance()) && OrderManager.getInstance().isAdvancedOrder()) {
                entranceEdit.setText(pendingAddress.getEntrance());
                entranceEdit.setSelection(entranceEdit.getText() != null ? entranceEdit.getText().length() : 0);
            }
            if (OrderManager.getInstance().isAdvancedOrder())
                clearEntranceButton.setVisibility(!TextUtils.isEmpty(pendingAddress.getEntrance()) ? VISIBLE : INVISIBLE);
            clearTitleButton.setVisibility(TextUtils.isEmpty(pendingAddress.getTitle()) ? INVISIBLE : VISIBLE);
        } else {
            // Fields are emptied only when no search address is active; the title is then set to
            // null and the subtitle text cleared in every case, without changing subtitle
            // visibility.
            if (AddressService.getInstance().getActiveAddress() == null) {
                setAddressTitle("");
                setSubtitle("");
                entranceEdit.setText("");
            }
            setAddressTitle(null);
            subtitleView.setText(null);
        }
        // Resets the entrance label to the short text; onTransitionEnd may switch it later.
        entranceLabel.setText(R.string.address_editable_entrance);
        // With no addressType the icon and entrance visibility are left as they were. ARRIVAL and
        // STOP always hide the entrance, while DEPARTURE and FAVORITE follow the advanced-order
        // rule.
        if (addressType != null) {
            switch (addressType) {
                case DEPARTURE:
                    iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_departure));
                    updateEntranceVisibility();
                    break;
                case ARRIVAL:
                    iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrival));
                    entranceGroup.setVisibility(GONE);
                    clearEntranceButton.setVisibility(GONE);
                    collapseEntranceLayout();
                    break;
                case FAVORITE:
                    updateEntranceVisibility();
                    iconView.setImageDrawable(null);
                    break;
                case STOP: {
                    iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_stop));
                    entranceGroup.setVisibility(GONE);
                    clearEntranceButton.setVisibility(GONE);
                    collapseEntranceLayout();
                    break;
                }
            }
        }

        // Entrance-first focus wins over focusOnResume; with neither set, focus and dividers are
        // left unchanged.
        if (focusEntranceFirst) {
            animateToCompactLayout();

            focusEntranceLater();
            entranceDivider.setVisibility(VISIBLE);
            bottomDivider.setVisibility(INVISIBLE);
        } else if (focusOnResume) {
            focusTitleLater();
            entranceDivider.setVisibility(INVISIBLE);
            bottomDivider.setVisibility(VISIBLE);
        }

        // setAddressTitle above already marked the title as changed through the watcher, so the
        // flag is reset here to track only later edits, and the cursor is placed at the end of the
        // text.
        titleChanged = false;
        if (titleEdit.getText() != null) {
            titleEdit.setSelection(titleEdit.getText().length());
        }
    }

    public void focusTitleLater() {
        if (titleEdit == null) {
            return;
        }
        titleEdit.post(this::focusTitleWithKeyboard);
    }

    /**
     * Only stores the values and drops currentAddress; the fields change at the next updateView.
     */
    public void setPendingAddress(GeoAddress pendingAddress, AddressDisplayType addressType) {
        this.pendingAddress = pendingAddress;
        this.addressType = addressType;
        this.currentAddress = null;
    }

    public ValueRelay<Address> getAddressSubmitObservable() {
        return addressSubmitSubject;
    }

    public String getAddressTitle() {
        return titleEdit.getText() == null ? "" : titleEdit.getText().toString();
    }

    public ValueSubject<String> getAddressTitleObservable() {
        return addressTitleSubject;
    }

    public CharSequence getEditAddressText() {
        return titleEdit.getText();
    }

    public ValueRelay<String> getEntranceChangeObservable() {
        return entranceChangeSubject;
    }

    public ValueRelay<String> getEntranceSubmitObservable() {
        return entranceSubmitSubject;
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    public void showProgressAndIcon(boolean showProgress, boolean showIcon) {
        progressBar.setVisibility(showProgress ? VISIBLE : GONE);
        iconView.setVisibility(showIcon ? VISIBLE : INVISIBLE);
    }

    /**
     * Only stores the values and drops pendingAddress; the fields change at the next updateView.
     */
    public void setCurrentAddress(Address currentAddress, AddressDisplayType addressType) {
        this.currentAddress = currentAddress;
        this.addressType = addressType;
        this.pendingAddress = null;
    }

    public void setFocusOnResume(boolean focus) {
        focusOnResume = focus;
    }

    public void setFocusEntranceFirst(boolean focus) {
        focusEntranceFirst = focus;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The search query is reset on both attach and detach, so a query typed before does not
        // carry over.
        AddressService.getInstance().setQuery(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        AddressService.getInstance().setQuery(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // After the children are placed, the stored height is synced to the frame just assigned.
        super.onLayout(changed, l, t, r, b);
        adjustHeight(t, b);
    }

    @Override
    public void onTransitionStart(Transition transition) {
    }

    /**
     * Unlike showProgressAndIcon, this always hides the icon and only toggles the progress bar.
     */
    public void setProgressBarAndFlagIconVisibility(boolean needShowProgress) {
        progressBar.setVisibility(needShowProgress ? VISIBLE : GONE);
        iconView.setVisibility(INVISIBLE);
    }

    /**
     * Does nothing unless isInitialized() returns true. Visibility and constraints are updated
     * before the text; an empty or null subtitle leaves the view invisible but still taking space.
     */
    public void setSubtitle(String subtitle) {
        if (isInitialized()) {
            if (!TextUtils.isEmpty(subtitle)) {
                subtitleView.setVisibility(VISIBLE);
                setSubtitleConstraints(false);
            } else {
                subtitleView.setVisibility(INVISIBLE);
                setSubtitleConstraints(true);
            }
            subtitleView.setText(subtitle);
        }
    }

    public void setViewExpanded(boolean expanded) {
        viewExpanded = expanded;
    }

    /**
     * Both watchers are removed before the fields are cleared, so clearing when no search address
     * is active emits nothing and cancels no search; they are then attached again.
     */
    public void restoreWatchers() {
        entranceEdit.removeTextChangedListener(entranceWatcher);
        titleEdit.removeTextChangedListener(titleWatcher);
        if (AddressService.getInstance().getActiveAddress() == null) {
            titleEdit.setText("");
            entranceEdit.setText("");
        }
        titleEdit.addTextChangedListener(titleWatcher);
        entranceEdit.addTextChangedListener(entranceWatcher);
    }

    /**
     * The title is cleared tagged, so no title event is sent, but the entrance clear is untagged
     * and emits an empty string on entranceChangeSubject.
     */
    public void clearFields() {
        setAddressTitle("");
        setSubtitle("");
        entranceEdit.setText("");
    }

    @Override
    public void onTransitionCancel(Transition transition) {
    }
}
