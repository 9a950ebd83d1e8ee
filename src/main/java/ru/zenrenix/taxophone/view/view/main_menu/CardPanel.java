package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Cards of the crew types inside a group (a super group): one is picked with a tap and becomes the
 * order's crew type when confirmed.
 */
public class CardPanel extends BaseView {

    public interface CardPanelListener {
        /** Another crew type of the group was confirmed. */
        void onCrewGroupChanged();
    }

    private final LinearLayout cards;
    private final List<CrewType> groupTypes = new ArrayList<>();
    private CardPanelListener listener;
    private CrewType picked;

    public CardPanel(Context context) {
        super(context);
        cards = new LinearLayout(context);
        cards.setOrientation(LinearLayout.VERTICAL);
        addView(cards, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(CardPanelListener listener) {
        this.listener = listener;
    }

    /**
     * The group whose crew types are shown; null empties the panel.
     */
    public void setSuperGroup(CrewType superGroup) {
        groupTypes.clear();
        if (superGroup != null) {
            groupTypes.addAll(CrewTypeManager.getInstance().getGroupCrewTypes(superGroup));
        }
        picked = CrewTypeManager.getInstance().getSelectedCrewType();
        refresh();
    }

    @Override
    protected void updateView() {
        cards.removeAllViews();
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        for (CrewType crewType : groupTypes) {
            boolean isPicked = picked != null && picked.getId().equals(crewType.getId());
            TextView card = new TextView(getContext());
            card.setText(crewType.getName());
            card.setPadding(padding, padding, padding, padding);
            card.setBackgroundResource(isPicked ? R.drawable.super_group_background_selected : R.drawable.super_group_background);
            card.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
            card.setOnClickListener(v -> {
                picked = crewType;
                refresh();
            });
            cards.addView(card);
        }
    }

    /**
     * The card picked becomes the order's crew type.
     */
    public void confirmGroup() {
        if (picked == null) {
            return;
        }
        CrewTypeManager.getInstance().selectCrewType(picked);
        if (listener != null) {
            listener.onCrewGroupChanged();
        }
    }

    /**
     * Back drops a pick not confirmed; the press is left to the screen.
     */
    public boolean onBackPressed() {
        picked = CrewTypeManager.getInstance().getSelectedCrewType();
        refresh();
        return false;
    }
}
