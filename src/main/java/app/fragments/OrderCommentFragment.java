/*
 * Edits an order comment and keeps its trimmed text in a field, where whitespace-only input
 * becomes null. The text watcher is created with the view but added only in onResume and removed
 * in onPause. onResume restores the text before adding the watcher, then focuses the field and
 * shows the keyboard; onPause hides it again.
 */
package app.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.BaseFragment;

import ru.zenrenix.taxophone.R;

public class OrderCommentFragment extends BaseFragment {
    private String comment;
    private EditText commentInput;
    private TextWatcher textWatcher;

    private TextWatcher createTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: "  late  " is stored as "late", and "   " becomes null.
                if (!s.toString().trim().isEmpty()) {
                    comment = s.toString().trim();
                } else {
                    comment = null;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    private void bindViews(View view){
        this.commentInput = view.findViewById(R.id.order_comment);
    }

    public void clearComment(){
        // The field is cleared first; while the watcher is attached, setText(null) also reports
        // empty text, which again yields null.
        this.comment = null;
        this.commentInput.setText(null);
    }

    public String getComment(){
        return this.comment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_order_history_comment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);

        // Created here, but attached only in onResume, so text restored there does not run it.
        this.textWatcher = createTextWatcher();
    }

    @Override
    public void onPause() {
        this.commentInput.removeTextChangedListener(this.textWatcher);
        hideKeyboard(this.commentInput);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The restored text is the trimmed value, so whitespace around the text typed before a
        // pause is dropped afterwards.
        this.commentInput.setText(comment);

        if (!TextUtils.isEmpty(this.comment)){
            // Places the cursor after the last character of the restored text.
            this.commentInput.setSelection(this.comment.length());
        }

        this.commentInput.addTextChangedListener(this.textWatcher);
        this.commentInput.requestFocus();

        showKeyboard(this.commentInput);
    }
}
