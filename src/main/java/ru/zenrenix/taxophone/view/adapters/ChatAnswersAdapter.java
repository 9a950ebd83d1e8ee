/*
 * Shows answer strings as buttons. Each row's inflated view is itself the Button, which bind
 * labels and passes, with its position, to the base adapter's setupItemView. setAnswers only
 * replaces the list reference, and a null list counts as zero items.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import java.util.List;

import ru.zenrenix.taxophone.R;

public class ChatAnswersAdapter extends BaseRecyclerAdapter<ChatAnswersAdapter.ChatAnswerViewHolder> {

    private List<String> answers;

    public ChatAnswersAdapter() {

    }

    public class ChatAnswerViewHolder extends RecyclerView.ViewHolder {

        private Button answerButton;

        public ChatAnswerViewHolder(View view) {
            super(view);
            // The cast works only while the root of the answer row layout is a Button. A layout
            // that wraps the button in another view would throw a ClassCastException here.
            answerButton = (Button) view;
        }

        public void bind(String answer, int position) {
            answerButton.setText(answer);
            setupItemView(answerButton, position);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull ChatAnswerViewHolder chatAnswerViewHolder, int position) {
        // A null answers list never reaches this line, because getItemCount then reports zero
        // rows.
        chatAnswerViewHolder.bind(answers.get(position), position);
    }

    @NonNull
    @Override
    public ChatAnswerViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.list_item_chat_answer, viewGroup, false);

        return new ChatAnswerViewHolder(view);
    }

    public void setAnswers(List<String> answers) {
        this.answers = answers;
    }

    @Override
    public int getItemCount() {
        if (answers != null) {
            return answers.size();
        } else {
            return 0;
        }
    }
}
