package ru.zenrenix.taxophone.view.adapters;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import decoration.StickyHeaderItemDecoration;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

/**
 * Adapter of the chat messages. Client messages sit at the end of the row, driver messages at the
 * start; a message that is only a "lat, lon" pair shows a location header and reports taps. In
 * live chat each shown driver message is reported as visible.
 */
public class PaddingItemDecoration extends RecyclerView.Adapter<PaddingItemDecoration.MessageViewHolder>
        implements StickyHeaderItemDecoration.StickyHeaderInterface {

    private List<ChatMessage> messages;
    private MessageListener listener;
    private ChatView.WorkMode workMode = ChatView.WorkMode.STATE;

    public interface MessageListener {
        void onMessageVisible(long messageId);

        void onCoordsClick(long messageId);
    }

    /**
     * Spacing around the rows: the vertical gap below every row and above the first, the
     * horizontal one on both sides.
     */
    public static class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int verticalSpacing;
        private final int horizontalSpacing;

        public ItemSpacingDecoration(int verticalSpacing, int horizontalSpacing) {
            this.verticalSpacing = verticalSpacing;
            this.horizontalSpacing = horizontalSpacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            outRect.left = horizontalSpacing;
            outRect.right = horizontalSpacing;
            outRect.top = parent.getChildAdapterPosition(view) == 0 ? verticalSpacing : 0;
            outRect.bottom = verticalSpacing;
        }
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public void setWorkMode(ChatView.WorkMode workMode) {
        this.workMode = workMode;
    }

    /**
     * With copy true a snapshot that later changes do not touch; otherwise the adapter's own
     * list. Null until messages are first set.
     */
    public List<ChatMessage> getMessages(boolean copy) {
        if (messages == null || !copy) {
            return messages;
        }
        return new ArrayList<>(messages);
    }

    /**
     * Live chat replaces the list. History merges a page into it: messages with new ids are
     * added, known ids keep their shown object, and the list stays ordered by id.
     */
    public void setMessages(List<ChatMessage> newMessages) {
        if (workMode != ChatView.WorkMode.HISTORY || messages == null) {
            messages = newMessages;
            return;
        }
        for (ChatMessage message : newMessages) {
            if (message != null && findById(message.getId()) == null) {
                messages.add(message);
            }
        }
        Collections.sort(messages, (a, b) -> Long.compare(a.getId(), b.getId()));
    }

    /** The newest message the server has given; one still being sent has only a local id. */
    public ChatMessage getLatestMessage() {
        for (int i = messages == null ? -1 : messages.size() - 1; i >= 0; i--)
            if (messages.get(i).getStatus() != ChatMessage.Status.SENDING)
                return messages.get(i);
        return null;
    }

    public ChatMessage getOldestMessage() {
        return (messages == null || messages.isEmpty()) ? null : messages.get(0);
    }

    public String getMessageText(ChatMessage message) {
        return message.getText() != null ? message.getText().trim() : null;
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_message, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        holder.bind(messages.get(position));
    }

    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    /**
     * The chat has no header rows, so the sticky header decoration draws nothing for it.
     */
    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        return RecyclerView.NO_POSITION;
    }

    @Override
    public int getHeaderLayout(int headerPosition) {
        return R.layout.list_item_chat_message;
    }

    @Override
    public void bindHeaderData(View header, int headerPosition) {
    }

    @Override
    public boolean isHeader(int itemPosition) {
        return false;
    }

    private ChatMessage findById(long id) {
        for (ChatMessage message : messages) {
            if (message != null && message.getId() == id) {
                return message;
            }
        }
        return null;
    }

    /**
     * True for "lat,lon" or "lat, lon" with both parts numbers, the form ChatView parses.
     */
    private static boolean isCoordinates(String text) {
        if (text == null) {
            return false;
        }
        String[] parts = text.split(",\\s?");
        if (parts.length != 2) {
            return false;
        }
        try {
            Double.parseDouble(parts[0]);
            Double.parseDouble(parts[1]);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout root;
        private final TextView headerView;
        private final TextView textView;

        MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.chat_message_root);
            headerView = itemView.findViewById(R.id.chat_message_header);
            textView = itemView.findViewById(R.id.chat_message_text);
        }

        void bind(ChatMessage message) {
            boolean fromClient = message.getSenderType() == ChatMessage.SenderType.CLIENT;
            String text = getMessageText(message);

            root.setGravity(fromClient ? Gravity.END : Gravity.START);
            textView.setText(text);
            // A message still on its way to the server is dimmed.
            textView.setAlpha(message.getStatus() == ChatMessage.Status.SENDING ? 0.5f : 1f);

            if (isCoordinates(text)) {
                headerView.setVisibility(View.VISIBLE);
                headerView.setText(fromClient ? R.string.chat_msg_map_header : R.string.chat_msg_driver_coords_header);
                itemView.setOnClickListener(v -> {
                    if (listener != null) listener.onCoordsClick(message.getId());
                });
            } else {
                headerView.setVisibility(View.GONE);
                itemView.setOnClickListener(null);
            }

            if (!fromClient && workMode == ChatView.WorkMode.STATE && listener != null) {
                listener.onMessageVisible(message.getId());
            }
        }
    }
}
