package panels;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

import crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The partners of a crew type group: the crew types the group is made of, one to pick. The pick
 * becomes the order's crew type when it is confirmed.
 */
public class BonusPanelView extends BaseView {

    public interface BonusPanelListener {
        /** Another crew type of the group was confirmed. */
        void onCrewGroupChanged();
    }

    private final RadioGroup partnersGroup;
    private BonusPanelListener listener;
    private CrewType crewType;
    private List<CrewType> partners;

    public BonusPanelView(Context context) {
        super(context);
        partnersGroup = new RadioGroup(context);
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        partnersGroup.setPadding(padding, padding, padding, padding);
        addView(partnersGroup, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(BonusPanelListener listener) {
        this.listener = listener;
    }

    /**
     * The group whose partners are offered.
     */
    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
        refresh();
    }

    @Override
    protected void updateView() {
        partnersGroup.removeAllViews();
        partners = crewType != null ? CrewTypeManager.getInstance().getGroupCrewTypes(crewType) : null;
        if (partners == null) {
            return;
        }
        CrewType selected = CrewTypeManager.getInstance().getSelectedCrewType();
        for (int i = 0; i < partners.size(); i++) {
            RadioButton button = new RadioButton(getContext());
            button.setId(i + 1);
            button.setText(partners.get(i).getName());
            partnersGroup.addView(button);
            if (selected != null && selected.getId().equals(partners.get(i).getId())) {
                partnersGroup.check(button.getId());
            }
        }
    }

    /**
     * The partner picked becomes the order's crew type.
     */
    public void confirmPartner() {
        int index = partnersGroup.getCheckedRadioButtonId() - 1;
        if (partners == null || index < 0 || index >= partners.size()) {
            return;
        }
        CrewTypeManager.getInstance().selectCrewType(partners.get(index));
        if (listener != null) {
            listener.onCrewGroupChanged();
        }
    }

    /**
     * Back drops a pick not confirmed; the press is left to the screen.
     */
    public boolean onBackPressed() {
        if (isShown()) {
            refresh();
        }
        return false;
    }
}
