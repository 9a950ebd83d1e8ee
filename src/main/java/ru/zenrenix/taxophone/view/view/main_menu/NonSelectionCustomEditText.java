package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A one-line field in which text cannot be selected: no selection handles and no copy/paste
 * menu, so a tap only places the cursor. {@link Type} sets the keyboard for an address or an
 * entrance.
 */
public class NonSelectionCustomEditText extends AppCompatEditText {

    public enum Type {
        ADDRESS,
        ENTRANCE
    }

    private Type type = Type.ADDRESS;

    public NonSelectionCustomEditText(Context context) {
        super(context);
        disableSelection();
    }

    public NonSelectionCustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableSelection();
    }

    private void disableSelection() {
        setLongClickable(false);
        setTextIsSelectable(false);
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Applies the keyboard of the type set: capitalised words for an address, plain short text
     * for an entrance; both are one line and end with "done".
     */
    public void applyType() {
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (type == Type.ADDRESS) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
    }

    /**
     * Whether a touch forwarded from an overlay can reach the field.
     */
    public boolean canReceiveTouch() {
        return isEnabled() && isShown();
    }

    /**
     * A selection is collapsed to its end, so only a cursor is ever shown.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (selStart != selEnd) {
            setSelection(selEnd);
            return;
        }
        super.onSelectionChanged(selStart, selEnd);
    }
}
