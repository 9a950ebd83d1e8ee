/*
 * Finds the item whose id equals crewId, looking first in SybeRaManager.getItems() and then in
 * getCurrentItems(), and uses it to show, hide and fill a CrewInfoView. crewId is kept both in a
 * field and in the arguments Bundle, so onCreate can read it back when the fragment is rebuilt.
 * onViewCreated binds the view, hands the CompositeDisposable to it as its loader, and then runs
 * refreshCrewInfo. refreshCrewInfo repeats the lookup on every call, so the result follows the
 * manager's current lists.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.BaseFragment;
import crews.Crew;
import app.sybera.SybeRaManager;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleItem;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

/**
 * Shows one crew, looked up by crewId in SybeRaManager. The view is visible only when the
 * crew is found, has a Crew, and isAvailable() is false.
 */
public class CrewInfoFragment extends BaseFragment {
    /**
     * Key under which setCrewId writes the id into the arguments and onCreate reads it back.
     */
    private static final String ARG_CREW_ID = "crewId";

    private long crewId;
    /**
     * Result of the last lookup; replaced on each loadCrew call and null when no item has crewId.
     */
    private BundleItem crew;

    /**
     * Passed to the view through attachLoader in bindViews; this class neither adds to it nor
     * clears it.
     */
    private final CompositeDisposable crewInfoPresenter = new CompositeDisposable();

    private CrewInfoView crewInfoView;

    public static CrewInfoFragment newInstance(long tempCrewId) {
        CrewInfoFragment fragment = new CrewInfoFragment();
        // The empty Bundle has to be set before setCrewId; with no arguments, setCrewId would only
        // set the field and the id could not be read back in onCreate.
        fragment.setArguments(new Bundle());
        fragment.setCrewId(tempCrewId);
        // This first lookup runs before the fragment is attached; onViewCreated repeats it through
        // refreshCrewInfo.
        fragment.loadCrew();
        return fragment;
    }

    /**
     * getItems() is searched first and may be null, so an id present in both lists resolves to the
     * getItems() entry; null entries are skipped in both loops.
     */
    private BundleItem findCrew() {
        SybeRaManager sybeRaManager = SybeRaManager.getInstance();

        List<BundleItem> bundle = sybeRaManager.getItems();

        if (bundle != null) {
            for (BundleItem crew : bundle) {
                if (crew != null && crew.getId() == crewId) {
                    return crew;
                }
            }
        }

        List<BundleItem> currentCrews = sybeRaManager.getCurrentItems();

        for (BundleItem crew : currentCrews) {
            if (crew != null && crew.getId() == crewId) {
                return crew;
            }
        }

        return null;
    }


    /**
     * Обновление информации об экипаже
     */
    public void refreshCrewInfo() {
        // The lookup runs again so that changes in SybeRaManager since creation are seen.
        loadCrew();

        if (crew == null || crew.getCrew() == null) {
            hideCrewInfo();
            return;
        }

        if (crew.getCrew().isAvailable()) {
            hideCrewInfo();
            return;
        }

        // The null cases were already handled above, so showCrewIfAvailable always makes the view
        // visible here; updateCrewInfo then passes the Crew to the view and refreshes it.
        showCrewIfAvailable();
        updateCrewInfo();
    }

    private void hideCrewInfo() {
        // INVISIBLE keeps the view's layout space, so the surrounding layout does not shift.
        this.crewInfoView.setVisibility(View.INVISIBLE);
    }

    private void showCrewIfAvailable() {
        if (this.crew == null) {
            return;
        }

        if (this.crew.getCrew() == null) {
            return;
        }

        showCrewInfo();
    }

    /**
     * Must run before refreshCrewInfo, because hiding and showing dereference crewInfoView.
     */
    private void bindViews(View view) {
        crewInfoView = view.findViewById(R.id.crew_info);
        crewInfoView.attachLoader(crewInfoPresenter);
    }

    private void loadCrew() {
        crew = findCrew();
    }

    private void showCrewInfo() {
        this.crewInfoView.setVisibility(View.VISIBLE);
    }

    private void updateCrewInfo() {
        if (crew == null) {
            return;
        }

        Crew crew = this.crew.getCrew();

        if (crew == null) {
            return;
        }

        if (crewInfoView == null) {
            return;
        }

        this.crewInfoView.setAvailableCrew(crew);
        this.crewInfoView.refresh();
    }


    /**
     * Установка идентификатора машины
     *
     * @param crewId Идентификатор машины
     */
    public void setCrewId(long crewId) {
        // The field is always set; the arguments are written only when a Bundle already exists, as
        // in newInstance.
        this.crewId = crewId;
        Bundle args = getArguments();
        if (args != null) {
            args.putLong(ARG_CREW_ID, crewId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The containsKey check keeps the id set through setCrewId when the arguments lack the
        // key, instead of replacing it with getLong's default of 0.
        if (args != null && args.containsKey(ARG_CREW_ID)) {
            crewId = args.getLong(ARG_CREW_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crew_info_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        // Views are bound first, because refreshCrewInfo changes crewInfoView's visibility.
        refreshCrewInfo();
    }
}
