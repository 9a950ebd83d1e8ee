/*
 * Hosts a ChatView in history mode for one OrdersHistoryItem and a ChatListener, both set through
 * setters. Their values reach the view only in onResume, which also makes the chat visible,
 * refreshes it and, when the host is OrdersHistoryActivity, sets the chat title. onPause hides the
 * chat, and the view is disposed in onDestroy and when a newly created view replaces it.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.BaseFragment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.view.OrderDisplayStates;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

public class OrderHistoryChatFragment extends BaseFragment {
    private ChatView chatView;
    private ChatView.ChatListener chatListener;
    private OrdersHistoryItem historyItem;

    public void setChatListener(ChatView.ChatListener chatListener) {
        this.chatListener = chatListener;
    }

    public void setHistoryItem(OrdersHistoryItem historyItem) {
        this.historyItem = historyItem;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_order_history_chat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When the view is created again, the ChatView from the earlier view is disposed before
        // its reference is overwritten.
        if (chatView != null) {
            chatView.dispose();
        }
        chatView = view.findViewById(R.id.chat_view);
        chatView.setWorkMode(ChatView.WorkMode.HISTORY);
    }

    @Override
    public void onDestroy() {
        if (chatView != null) {
            chatView.dispose();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // chatView is set in onViewCreated, which runs before any pause.
        this.chatView.setDisplayState(OrderDisplayStates.OrderDisplayState.HIDDEN);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setters may be called at any time; their values take effect on the next resume.
        if (chatView != null) {
            chatView.setListener(chatListener);
            chatView.setHistoryItem(historyItem);
            chatView.setDisplayState(OrderDisplayStates.OrderDisplayState.VISIBLE);
            chatView.refresh();
        }


        if (getActivity() instanceof OrdersHistoryActivity) {
            ((OrdersHistoryActivity) getActivity()).setChatTitle();
        }
    }
}
