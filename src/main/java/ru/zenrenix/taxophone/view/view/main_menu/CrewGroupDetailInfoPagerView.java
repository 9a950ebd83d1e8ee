package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.view.adapters.CrewTypePagerAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.CrewSelectionView;

/**
 * The crew types (tariffs) as pages, one detail page each, with an indicator. The page shown is
 * the type picked: confirming makes it the order's crew type, for a new order or for the copy of
 * an order being changed.
 */
public class CrewGroupDetailInfoPagerView extends BaseView {

    public enum WorkMode {
        /** Picking the crew type of a new order. */
        USUAL,
        /** Changing the crew type of a created order. */
        ORDER_EDIT
    }

    private final ViewPager pager;
    private final CrewTypePagerAdapter adapter;
    private List<CrewType> crewTypes;
    private WorkMode workMode = WorkMode.USUAL;
    private CreatedOrder updatedOrder;
    private CrewType selectedCrewType;

    public CrewGroupDetailInfoPagerView(Context context) {
        this(context, null);
    }

    public CrewGroupDetailInfoPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        // A fragment pager needs an id for its fragments' container.
        pager.setId(generateViewId());
        adapter = new CrewTypePagerAdapter(((AppCompatActivity) context).getSupportFragmentManager());
        pager.setAdapter(adapter);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Gets how the shown page's content can scroll.
     */
    public void setListener(CrewSelectionView.CrewSelectionListener listener) {
        adapter.setListener(listener);
    }

    public void setIndicator(TabLayout indicator) {
        indicator.setupWithViewPager(pager);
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

    /**
     * Shows the page of this crew type when the pages are built.
     */
    public void setSelectedCrewType(CrewType crewType) {
        selectedCrewType = crewType;
        showSelectedPage();
    }

    /**
     * Starts from the crew type of the order being changed.
     */
    public void prepareForEdit() {
        if (updatedOrder != null) {
            selectedCrewType = updatedOrder.getCrewType();
        }
    }

    /**
     * Forgets the pick and goes back to the crew type chosen now.
     */
    public void resetSelection() {
        selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        showSelectedPage();
    }

    /**
     * Makes the crew type of the shown page the order's one.
     */
    public void confirmSelection() {
        CrewType crewType = getShownCrewType();
        if (crewType == null) {
            return;
        }
        selectedCrewType = crewType;
        if (workMode == WorkMode.ORDER_EDIT) {
            if (updatedOrder != null) {
                updatedOrder.setCrewGroupId(crewType.getId());
            }
        } else {
            CrewTypeManager.getInstance().selectCrewType(crewType);
        }
    }

    /**
     * Rebuilds the pages from the crew types there are now.
     */
    public void resetPages() {
        crewTypes = null;
        adapter.setCrewTypes(null);
        adapter.notifyDataSetChanged();
    }

    /**
     * Back while a page other than the chosen one is shown returns to the chosen one.
     */
    public boolean onBackPressed() {
        CrewType shown = getShownCrewType();
        if (shown == null || selectedCrewType == null || shown.getId().equals(selectedCrewType.getId())) {
            return false;
        }
        showSelectedPage();
        return true;
    }

    @Override
    protected void updateView() {
        crewTypes = CrewTypeManager.getInstance().getCrewTypes(false);
        adapter.setCrewTypes(crewTypes);
        adapter.notifyDataSetChanged();
        if (selectedCrewType == null) {
            selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        }
        showSelectedPage();
    }

    private CrewType getShownCrewType() {
        int position = pager.getCurrentItem();
        return crewTypes != null && position < crewTypes.size() ? crewTypes.get(position) : null;
    }

    private void showSelectedPage() {
        if (crewTypes == null || selectedCrewType == null) {
            return;
        }
        for (int i = 0; i < crewTypes.size(); i++) {
            if (crewTypes.get(i).getId().equals(selectedCrewType.getId())) {
                pager.setCurrentItem(i, false);
                return;
            }
        }
    }
}
