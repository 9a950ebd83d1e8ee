/*
 * Collects card details in four input fields and reports each edit to a single AddCardListener.
 * onViewCreated looks up the number, owner, expiration and CVV fields, and setupFields then wires
 * each one. The number and expiration fields get a slot mask parsed from their hint pattern and
 * forward the watcher's string on each mask change. The owner and CVV fields forward their raw
 * text on every change, and the Done key on the CVV keyboard is reported as onDoneAction. The host
 * sets the listener and can enable or disable all fields together.
 */
package app.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.base.BaseFragment;

import mask.HtmlParser;
import mask.MaskListener;
import mask.parser.MaskParser;
import ru.tinkoff.decoro.slots.Slot;
import mask.watchers.MaskTextWatcher;
import mask.watchers.MaskWatcher;

import ru.zenrenix.taxophone.R;

public class AddCardFragment extends BaseFragment
{
    private EditText numberEdit;
    private EditText ownerEdit;
    private EditText expirationEdit;
    private EditText cvvEdit;

    /**
     * Every callback below dereferences this without a null check, so setListener must be called
     * before the fields can receive input.
     */
    private AddCardListener listener;

    /**
     * Attached only to the CVV field. A Done action is reported and consumed by returning true.
     * Any other action returns false, so the system's default handling still runs.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            listener.onDoneAction();
            return true;
        }
        return false;
    }

    private void setupNumberField()
    {
        // The same pattern is shown as the hint and parsed into the slot mask, so editing it
        // changes both.
        String maskString = "____-____-____-____";
        numberEdit.setHint(maskString);

        MaskParser parser = new MaskParser();
        Slot[] mask = parser.parse(maskString);

        MaskWatcher maskWatcher = new MaskTextWatcher(HtmlParser.createFormatter(mask));
        maskWatcher.attachTo(numberEdit);
        maskWatcher.setListener(new MaskListener()
        {
            @Override
            public boolean accept(String s, String s2)
            {
                return false;
            }

            @Override
            public void onMaskChanged(MaskWatcher maskWatcher, String s)
            {
                // Forwards whatever string the watcher passes on a mask change; no completeness
                // check is made here, so the listener may see partial numbers.
                listener.onNumberCompleted(s);
            }
        });
    }

    private void setupCvvField()
    {
        cvvEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Sends the whole current text on each edit, with no length or digit check at this
                // level.
                listener.onCvvChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        cvvEdit.setOnEditorActionListener(this::onEditorAction);
    }

    private void setupExpirationField()
    {
        // As with the card number, this one string is both the hint and the mask source.
        String maskString = "__/__";
        expirationEdit.setHint(maskString);

        MaskParser parser = new MaskParser();
        Slot[] mask = parser.parse(maskString);

        MaskWatcher maskWatcher = new MaskTextWatcher(HtmlParser.createFormatter(mask));
        maskWatcher.attachTo(expirationEdit);
        maskWatcher.setListener(new MaskListener()
        {
            @Override
            public boolean accept(String s, String s2)
            {
                return false;
            }

            @Override
            public void onMaskChanged(MaskWatcher maskWatcher, String s)
            {
                // Passes the watcher's string on, complete or not, as the number field does.
                listener.onExpirationCompleted(s);
            }
        });
    }

    private void setupOwnerField()
    {
        // Runs after ownerEdit is bound, because setOwnerHint does nothing while the field is
        // still null.
        setOwnerHint();
        ownerEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Reports the full owner text on each change, including when it is cleared to an
                // empty string.
                listener.onOwnerChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
    }

    private void setupFields()
    {
        setupNumberField();
        setupOwnerField();
        setupExpirationField();
        setupCvvField();
    }

    /**
     * Valid only after onViewCreated; before that all four fields are null.
     */
    public void setFieldsEnabled(boolean enabled)
    {
        numberEdit.setEnabled(enabled);
        ownerEdit.setEnabled(enabled);
        expirationEdit.setEnabled(enabled);
        cvvEdit.setEnabled(enabled);
    }

    public void setListener(AddCardListener listener)
    {
        this.listener = listener;
    }

    /**
     * Public so the host can reapply the hint; the null check turns a call made before the view
     * exists into a no-op.
     */
    public void setOwnerHint()
    {
        if (ownerEdit != null)
            ownerEdit.setHint(R.string.fragment_add_card_owner_hint);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_add_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        numberEdit = view.findViewById(R.id.add_card_number_edit);
        ownerEdit = view.findViewById(R.id.add_card_owner_edit);
        expirationEdit = view.findViewById(R.id.add_card_expiration_edit);
        // All four lookups must precede setupFields, whose setup methods dereference the fields
        // directly.
        cvvEdit = view.findViewById(R.id.add_card_cvv_edit);
        setupFields();
    }

    /**
     * Number and expiration arrive as the mask watcher's string; owner and CVV arrive as the raw
     * field text on every edit.
     */
    public interface AddCardListener
    {
        void onNumberCompleted(String number);

        void onDoneAction();

        void onOwnerChanged(String owner);

        void onExpirationCompleted(String expiration);

        void onCvvChanged(String cvv);
    }
}
