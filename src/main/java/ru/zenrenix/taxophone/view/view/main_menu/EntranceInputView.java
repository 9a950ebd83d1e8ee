/*
 * Edits the entrance, apartment and a free-text comment for the order, and writes them into
 * OrderManager's OrderOptions. updateView loads each value from the options and shows each field
 * according to OrderManager's enable flags. onDone runs from the comment's Done key, from trySave
 * and as a listener callback; it stores the values and then calls listener.onFinished. When an
 * entrance is required but empty, an EmptyEntranceErrorDialog is shown instead, and its skip or
 * fill callbacks either clear the entrance and finish, or refocus the entrance field. The comment
 * watcher and the editor action listener stay attached only while the view is in a window.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import dialogs.EmptyEntranceErrorDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import analytics.Analytics;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.TextInputFilter;

import helpers.NumberUtils;

import app.order.OrderManager;

import options.OrderOptions;

/**
 * One instance serves as the done listener of both numeric fields and as the listener of the error
 * dialog it shows.
 */
public class EntranceInputView extends BaseView implements CompoundNumericTextView.DoneListener, EmptyEntranceErrorDialog.Listener {

    private CompoundNumericTextView entranceView;
    private CompoundNumericTextView apartmentView;
    private TextInputEditText commentEdit;
    private TextInputLayout commentLayout;
    private ImageView clearCommentButton;
    private Listener listener;
    private TextWatcher commentWatcher;
    private TextView.OnEditorActionListener editorActionListener;
    /**
     * When false, onDone and onSkipEntranceClick still store values but do not call
     * listener.onFinished. It is true by default.
     */
    private boolean canSendFinishViewEvent = true;

    public EntranceInputView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_entrance, this, true);

        initViews();

        initClearButton();

        addCommentFilter();

        initFocusListeners();

        // Both are built once, so the same instances can later be removed.
        // removeTextChangedListener only drops the exact object that was added.
        commentWatcher = getWatcher();
        editorActionListener = getActionListener();
    }

    @Override
    protected void updateView() {
        updateEntrance();
        updateApartment();
        updateComment();
        updateVisibility();
        setupImeActions();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Added on attach and removed on detach, so a view that is reattached never holds
        // duplicate watchers.
        addCommentWatcher();
        addEditorActionListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCommentWatcher();
        removeEditorActionListener();
        super.onDetachedFromWindow();
    }

    private void addCommentWatcher(){
        commentEdit.addTextChangedListener(commentWatcher);
    }

    private void removeCommentWatcher(){
        commentEdit.removeTextChangedListener(commentWatcher);
    }

    private void removeEditorActionListener(){
        commentEdit.setOnEditorActionListener(null);
    }

    private void setupImeActions(){
        // Both numeric fields move focus forward. The comment ends with Done, which triggers the
        // entrance check in the action listener.
        entranceView.setAction(EditorInfo.IME_ACTION_NEXT);
        apartmentView.setAction(EditorInfo.IME_ACTION_NEXT);
        commentEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    private void addEditorActionListener(){
        commentEdit.setOnEditorActionListener(editorActionListener);
    }

    private void updateApartment(){
        // A disabled apartment field is not refreshed; updateVisibility hides it.
        if (OrderManager.getInstance().isApartmentEnabled()){
            apartmentView.refresh();
        }
    }

    private void initFocusListeners(){
        commentEdit.setOnFocusChangeListener((v, hasFocus) -> {
            // Puts the cursor at the end of the existing comment when the field gains focus.
            if (hasFocus){
                if (commentEdit.getText() != null){
                    commentEdit.setSelection(commentEdit.getText().length());
                }
            }
        });

        // Gaining focus logs an edit. Losing focus logs a fill when the entrance has content, and
        // a removal when it is empty.
        entranceView.getEditableView().setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus){
                Analytics.getInstance().logEvent("on_entrance_edit", new Bundle());
            }
            else if(!entranceView.getContent().isEmpty()){
                Analytics.getInstance().logEvent("on_entrance_fill", new Bundle());
            }
            else {
                Analytics.getInstance().logEvent("on_entrance_remove", new Bundle());
            }
        });
    }

    private TextView.OnEditorActionListener getActionListener(){
        return (v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // With a required but empty entrance, the dialog appears only if the listener asks
                // for the check. Either way onDone is skipped.
                if (OrderManager.getInstance().isEntranceRequired() && TextUtils.isEmpty(entranceView.getContent())){
                    if (listener != null && listener.shouldCheckEntrance()){
                        showEmptyEntranceErrorDialog();
                        hideKeyboard(entranceView);
                    }
                }
                else {
                    onDone();
                }
            }

            // The event is not consumed, so TextView still runs its default Done handling.
            return false;
        };
    }

    private void initViews() {
        commentLayout = findViewById(R.id.order_comment_layout);

        commentEdit = findViewById(R.id.order_comment);
        commentEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);

        clearCommentButton = findViewById(R.id.clear_comment);

        entranceView = findViewById(R.id.entrance_view);
        entranceView.setDisplayType(CompoundNumericTextView.DisplayType.ENTRANCE);
        entranceView.setListener(this);
        // Both numeric fields report completion back to this view through
        // CompoundNumericTextView.DoneListener.
        entranceView.setNumericInput();

        apartmentView = findViewById(R.id.apartment_view);
        apartmentView.setDisplayType(CompoundNumericTextView.DisplayType.APARTMENT);
        apartmentView.setListener(this);
        apartmentView.setNumericInput();
    }

    private void initClearButton() {
        clearCommentButton.setOnClickListener((view) -> clearComment(view));
    }

    private void clearComment(View view) {
        // When attached, the watcher sees the empty text and hides the clear button.
        commentEdit.setText(null);
    }

    private void updateComment() {
        OrderOptions orderOptions = OrderManager.getInstance().getOrderOptions();

        if (orderOptions != null) {
            commentEdit.setText(orderOptions.getComment());
            // The clear button is shown only when the stored comment is non-empty. With no options
            // at all, the field and the button are reset.
            clearCommentButton.setVisibility(TextUtils.isEmpty(orderOptions.getComment()) ? View.GONE : View.VISIBLE);
        } else {
            commentEdit.setText(null);
            clearCommentButton.setVisibility(View.GONE);
        }

        commentLayout.setHint(R.string.order_comment_hint);
    }

    private void updateEntrance() {
        if (OrderManager.getInstance().isEntranceEnabled()){
            entranceView.refresh();
        }
    }

    private void addCommentFilter() {
        // Filters already on the field are copied first, because setFilters replaces the whole
        // array. TextInputFilter is then added after them.
        List<InputFilter> list = new ArrayList<>(Arrays.asList(commentEdit.getFilters()));

        list.add(new TextInputFilter());

        InputFilter[] filters = new InputFilter[list.size()];
        list.toArray(filters);

        commentEdit.setFilters(filters);
    }

    private void updateVisibility(){
        OrderManager orderManager = OrderManager.getInstance();

        entranceView.setVisibility(orderManager.isEntranceEnabled() ? VISIBLE : GONE);
        apartmentView.setVisibility(orderManager.isApartmentEnabled() ? VISIBLE : GONE);

        // The comment box is shown when either field is enabled, which is the same condition under
        // which onDone stores the comment.
        commentLayout.setVisibility(orderManager.isEntranceEnabled() || orderManager.isApartmentEnabled() ? VISIBLE : GONE);
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }

    public void setCanSendFinishViewEvent(boolean value){
        canSendFinishViewEvent = value;
    }

    private void showEntranceKeyboard(){
        entranceView.requestFocus();
        showKeyboard();
    }

    private void focusEntrance(){
        entranceView.requestFocus();
        showKeyboard();
    }

    public boolean isEntranceValid(){
        // The entrance is invalid only when it is required, empty, and a listener exists that asks
        // for the check. With no listener, it counts as valid.
        if (OrderManager.getInstance().isEntranceRequired() && TextUtils.isEmpty(entranceView.getContent())){
            if (listener != null && listener.shouldCheckEntrance()){
                return false;
            }
        }

        return true;
    }

    @Override
    public void onDone() {
        // Nothing is stored unless the view and its ancestors are visible and attached. Without
        // OrderOptions, the listener is not called either.
        if (isShown()) {
            OrderOptions orderOptions = OrderManager.getInstance().getOrderOptions();

            if (orderOptions != null) {
                String entrance = entranceView.getContent() != null ? entranceView.getContent().trim() : null;
                String apartment = apartmentView.getContent() != null ? apartmentView.getContent().trim() : null;
                String description = commentEdit.getText() != null ? commentEdit.getText().toString().trim() : null;

                // A value is kept only if NumberUtils.toNumber does not return -1 for it and its
                // field is enabled. Otherwise the option is set to null, so a disabled entrance
                // field always clears the stored entrance.
                if (NumberUtils.toNumber(entrance) != -1 && OrderManager.getInstance().isEntranceEnabled()){
                    orderOptions.setEntrance(entrance);
                }
                else{
                    orderOptions.setEntrance(null);
                }

                if (NumberUtils.toNumber(apartment) != -1 && OrderManager.getInstance().isApartmentEnabled()){
                    orderOptions.setApartment(apartment);
                }
                else{
                    orderOptions.setApartment(null);
                }

                // When neither field is enabled, the stored comment is left as it is rather than
                // cleared.
                if (OrderManager.getInstance().isEntranceEnabled() || OrderManager.getInstance().isApartmentEnabled()){
                    orderOptions.setComment(description);
                }

                if (listener != null && canSendFinishViewEvent){
                    listener.onFinished();
                }
            }
        }
    }

    private TextWatcher getWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the clear button whenever the comment has text, on every change.
                if (s == null || s.toString().isEmpty()) {
                    clearCommentButton.setVisibility(View.GONE);
                } else {
                    clearCommentButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    @Override
    public void onSkipEntranceClick() {
        // Skipping clears only the entrance and finishes without calling onDone, so the apartment
        // and the comment are not stored here.
        OrderOptions orderOptions = OrderManager.getInstance().getOrderOptions();

        if (orderOptions != null) {
            orderOptions.setEntrance(null);
        }

        if (listener != null && canSendFinishViewEvent){
            listener.onFinished();
        }
    }

    @Override
    public void onFillEntranceClick() {
        // Posted so that it runs on a later pass of the message loop, after the dialog's click
        // handling has returned.
        new Handler().post(() -> requestEntranceInput());
    }

    private void requestEntranceInput() {
        if (listener != null){
            listener.onEntranceEditRequested();
        }
        // The listener is told first. Focus and keyboard follow 750 ms later through the entrance
        // view's message queue.
        entranceView.postDelayed(() -> showEntranceKeyboard(), 750);
    }

    @Override
    public void onDismissed() {

    }

    public void requestEntranceFocus() {
        // Posting defers focusing until the entrance view next processes its message queue.
        entranceView.post(() -> focusEntrance());
    }

    // true, если ввод не завершён из-за пустого подъезда
    public boolean trySave() {
        // Returns true whenever a required entrance is empty and the view is shown, even if the
        // listener declines the check and no dialog appears. Otherwise values are stored through
        // onDone, and a detached view returns false.
        if (OrderManager.getInstance().isEntranceRequired() && TextUtils.isEmpty(entranceView.getContent()) && isShown()){
            if (listener != null && listener.shouldCheckEntrance()){
                showEmptyEntranceErrorDialog();
                hideKeyboard(entranceView);
            }
            return true;
        }

        onDone();
        return isAttachedToWindow();
    }

    public void showEmptyEntranceErrorDialog(){
        EmptyEntranceErrorDialog emptyErrorEntranceDialog = new EmptyEntranceErrorDialog();
        emptyErrorEntranceDialog.setListener(this);
        emptyErrorEntranceDialog.setCancelable(false);
        // getContext() must be an AppCompatActivity for this cast to work. The dialog cannot be
        // cancelled, so it closes through its own buttons.
        emptyErrorEntranceDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "EMPTY_ENTRANCE_ERROR_DIALOG_TAG");
    }

    public interface Listener {
        void onFinished();
        void onEntranceEditRequested();
        /**
         * Lets the host turn off the required-entrance check; a false result skips both the dialog
         * and the validity failure.
         */
        boolean shouldCheckEntrance();
    }
}
