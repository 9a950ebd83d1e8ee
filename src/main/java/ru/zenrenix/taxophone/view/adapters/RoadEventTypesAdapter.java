/*
 * Shows road event types as rows with an icon and a title. Every type is dimmed except the one in
 * RoadEventManager's current selection. Each bind reads the selection from that singleton, so a
 * new selection appears only once the rows are bound again.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import roadevents.RoadEventManager;
import events.RoadEventSelection;
import events.RoadEventType;
import recycler.BaseRecyclerAdapter;

import java.util.List;

import ru.zenrenix.taxophone.R;

public class RoadEventTypesAdapter extends BaseRecyclerAdapter<RoadEventTypesAdapter.RoadEventTypeViewHolder> {
    private List<RoadEventType> eventTypes;

    public RoadEventTypesAdapter(){

    }

    public class RoadEventTypeViewHolder extends RecyclerView.ViewHolder{

        private View rootView;
        private ImageView iconView;
        private TextView titleText;

        public RoadEventTypeViewHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.root_view);
            iconView = view.findViewById(R.id.event_icon);
            titleText = view.findViewById(R.id.event_title);
        }


        void bind(int position) {
            // An out-of-range position leaves the row as it was.
            if (position < 0 || position >= eventTypes.size())
                return;

            // 1. проверить есть ли вообще выбранные события
            RoadEventSelection selection = RoadEventManager.getInstance().getSelection();
            RoadEventType roadEventType = eventTypes.get(position);
            if (roadEventType == null)
                return;

            iconView.setImageResource(roadEventType.getIconRes());
            titleText.setText(formatTitle(roadEventType.getTitle()));

            setupItemView(rootView, position);

            // 2. Подсветить выбор
            float alpha = (selection != null && selection.getTypeId() == roadEventType.getId()) ? 1.0f : 0.3f;
            iconView.setAlpha(alpha);
            titleText.setAlpha(alpha);


        }

        /**
         * Puts each word on its own line by splitting on single whitespace characters and joining
         * with newlines, so "Road works" becomes "Road\nworks". Consecutive spaces produce empty
         * pieces, so "A  B" becomes "A\n\nB" with a blank line. Null or empty text is returned
         * unchanged.
         */
        private String formatTitle(final String source){
            if (!TextUtils.isEmpty(source)){
                String string = source;
                String[] split = string.split("\\s");
                return TextUtils.join("\n", split);
            }
            return source;
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RoadEventTypeViewHolder roadEventTypeViewHolder, int position) {
        roadEventTypeViewHolder.bind(position);
    }


    @NonNull
    @Override
    public RoadEventTypeViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.list_item_road_events_types, viewGroup, false);

        return new RoadEventTypeViewHolder(view);
    }

    public void setEventTypes(List<RoadEventType> eventTypes) {
        this.eventTypes = eventTypes;
    }

    @Override
    public int getItemCount() {
        if(eventTypes != null) {
            return eventTypes.size();
        } else {
            return 0;
        }
    }
}
