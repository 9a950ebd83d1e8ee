package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import crewtypes.CrewTypeManager;
import io.reactivex.disposables.CompositeDisposable;
import requirements.RequirementsManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter2;
import ru.zenrenix.taxophone.view.adapters.RequirementsModes;

/**
 * The order options (requirements) to pick from. For a new order they are the options of the
 * selected crew type; for an order being edited, the options of that order, changed in place.
 */
public class MenuSelectRequirementsListView extends ActivatableMenuView {

    /** Whether the list belongs to an order already created. */
    public enum OrderState {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    /**
     * Every event has an empty default, so a host handles only the ones it needs.
     */
    public interface RequirementsListener {
        /** The user acted on the list; the specific event follows. */
        default void onRequirementsAction() {
        }

        /** An option value changed. */
        default void onRequirementsChanged() {
        }

        /** The comment row was tapped. */
        default void onCommentRequested() {
        }

        /** The "order for another person" row was tapped. */
        default void onAddPhoneRequested() {
        }

        /** The list is scrolled to its top (fullyCollapsed) or to its end (fullyExpanded). */
        default void onTabsStateChanged(boolean fullyCollapsed, boolean fullyExpanded) {
        }

        /** The panel asks to be closed. */
        default void onPanelClose() {
        }
    }

    /** The ids the requirements adapter gives its comment and phone rows. */
    private static final int COMMENT_ROW_ID = -100;
    private static final int PHONE_ROW_ID = -200;

    private final RecyclerView recyclerView;
    private final RequirementsAdapter2 adapter;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private RequirementsListener listener;
    private WorkMode workMode = WorkMode.UNCREATED_ORDER;
    private CreatedOrder updatedOrder;
    private List<Requirement> requirements;
    /** Only the page shown reports how it is scrolled. */
    private boolean active;

    public MenuSelectRequirementsListView(Context context) {
        this(context, null);
    }

    public MenuSelectRequirementsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RequirementsAdapter2();
        adapter.setMode(RequirementsModes.ListMode.PARAMS);
        adapter.setDisposables(disposables);
        adapter.setCallback(this::onRequirementSelected);
        // The comment and phone rows report their ids as the tapped position.
        adapter.setOnItemClickListener(this::onRowClicked);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                if (listener != null && active) {
                    listener.onTabsStateChanged(!view.canScrollVertically(-1), !view.canScrollVertically(1));
                }
            }
        });
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(RequirementsListener listener) {
        this.listener = listener;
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
     * Reloads the options and shows them.
     */
    @Override
    public void updateViews() {
        if (workMode == WorkMode.CREATED_ORDER) {
            adapter.setOrder(OrderState.CREATED_ORDER);
            requirements = updatedOrder != null ? updatedOrder.getRequirements() : null;
        } else {
            adapter.setOrder(OrderState.UNCREATED_ORDER);
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            requirements = crewType != null ? RequirementsManager.getInstance().getRequirements(crewType) : null;
        }
        // The adapter adds its comment and phone rows into the list it gets, so it gets a copy.
        adapter.setRequirements(requirements != null ? new ArrayList<>(requirements) : null);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void updateView() {
        updateViews();
    }

    @Override
    public void refreshItems() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setActive(boolean isActive) {
        active = isActive;
    }

    @Override
    protected void onReleaseResources() {
        adapter.setCallback(null);
        disposables.clear();
    }

    private void onRowClicked(int id) {
        if (id == COMMENT_ROW_ID && listener != null) {
            listener.onCommentRequested();
        } else if (id == PHONE_ROW_ID && listener != null) {
            listener.onAddPhoneRequested();
        }
    }

    private void onRequirementSelected(@NonNull Requirement requirement) {
        if (listener != null) {
            listener.onRequirementsAction();
        }
        if (requirement.getRequirementId() == COMMENT_ROW_ID) {
            if (listener != null) {
                listener.onCommentRequested();
            }
            return;
        }
        if (requirement.getRequirementId() == PHONE_ROW_ID) {
            if (listener != null) {
                listener.onAddPhoneRequested();
            }
            return;
        }
        // The adapter changes the option objects themselves; a new order's options are stored
        // back for its crew type.
        if (workMode == WorkMode.UNCREATED_ORDER && requirements != null) {
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            if (crewType != null) {
                RequirementsManager.getInstance().setRequirements(crewType, requirements);
            }
        }
        if (listener != null) {
            listener.onRequirementsChanged();
        }
    }
}
