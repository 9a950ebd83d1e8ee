/*
 * Keeps a text field and the stored comment in step. Typing stores the trimmed text in the draft
 * held by OrderManager or in the edited order copy, chosen by the work mode, and updateView copies
 * the stored comment back into the field. The settingText flag stops these writes made by code
 * from being stored again or reported. Set the work mode and the order copy before updateView,
 * since both decide which comment is read and written.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import app.order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.TextInputFilter;

/**
 * The comment for the driver. For a new order it edits the draft's comment, for an order being
 * changed the comment of that order's copy.
 */
public class MenuCommentView extends BaseView {

    /** Whether the order the view edits has been created yet. */
    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    /**
     * Every event has an empty default, so a host handles only the ones it needs.
     */
    public interface CommentListener {
        default void onCommentChanged() {
        }

        default void onCommentCleared() {
        }

        /** The keyboard's done key was pressed. */
        default void onCommentDone() {
        }
    }

    private final EditText commentEdit;
    private CommentListener listener;
    private WorkMode workMode = WorkMode.UNCREATED_ORDER;
    private CreatedOrder updatedOrder;
    /** Set while the text is put in by code rather than typed. */
    private boolean settingText;

    public MenuCommentView(Context context) {
        this(context, null);
    }

    public MenuCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_comment_view, this, true);
        commentEdit = findViewById(R.id.menu_comment_edit);
        ImageView clearButton = findViewById(R.id.menu_comment_clear);
        commentEdit.setFilters(new InputFilter[]{new TextInputFilter()});
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText runs this watcher before it returns, so without the flag updateView and
                // reset would write the shown text straight back and report onCommentChanged as if
                // it had been typed.
                if (!settingText) {
                    storeComment();
                    if (listener != null) {
                        listener.onCommentChanged();
                    }
                }
            }
        });
        commentEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Only the done action is consumed; other actions return false so the field
                // handles them as usual.
                finishEditing();
                return true;
            }
            return false;
        });
        clearButton.setOnClickListener(v -> {
            // reset empties the field without storing, so the empty comment is stored here
            // explicitly; the clear button reports onCommentCleared and never onCommentChanged.
            reset();
            storeComment();
            if (listener != null) {
                listener.onCommentCleared();
            }
        });
    }

    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public CreatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    public void setUpdatedOrder(CreatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public String getOrderComment() {
        // Trimmed, so a typed "  to gate 3 " is stored as "to gate 3" while the field keeps its
        // spaces.
        return commentEdit.getText().toString().trim();
    }

    /**
     * Shows the stored comment.
     */
    @Override
    protected void updateView() {
        // In CREATED_ORDER mode with no order copy set, the comment is null and the field is
        // emptied.
        String comment = workMode == WorkMode.CREATED_ORDER
                ? (updatedOrder != null ? updatedOrder.getComment() : null)
                : OrderManager.getInstance().getDraftComment();
        settingText = true;
        commentEdit.setText(comment);
        settingText = false;
    }

    /**
     * Empties the field; the stored comment is left as it is.
     */
    public void reset() {
        settingText = true;
        commentEdit.setText(null);
        settingText = false;
    }

    public void startEditing() {
        commentEdit.requestFocus();
        // Puts the cursor after the last character, for example at 5 for a five-character comment,
        // so typing goes on at the end of the text.
        commentEdit.setSelection(commentEdit.getText().length());
        showKeyboard();
    }

    /**
     * Back while typing ends the editing and is consumed.
     */
    public boolean onBackPressed() {
        // Without focus nothing is being typed, so back is left to the host.
        if (!commentEdit.hasFocus()) {
            return false;
        }
        finishEditing();
        return true;
    }

    private void finishEditing() {
        commentEdit.clearFocus();
        hideKeyboard(commentEdit);
        if (listener != null) {
            listener.onCommentDone();
        }
    }

    private void storeComment() {
        if (workMode == WorkMode.CREATED_ORDER) {
            // In CREATED_ORDER mode with no order copy set, typed text is not stored anywhere.
            if (updatedOrder != null) {
                updatedOrder.setComment(getOrderComment());
            }
        } else {
            OrderManager.getInstance().setDraftComment(getOrderComment());
        }
    }
}
