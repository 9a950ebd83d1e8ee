package requirements;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.OrderApi;

import app.garlavex.GarlaVexManager;

import auth.AuthProvider;

import cache.CacheInfo;

import companies.TaxiCompany;

import crewtypes.CrewTypeManager;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsInfo;

/**
 * The order requirements (options) the company offers, from getRequirementsRequest, and the values
 * the rider set for each crew type. A requirement applies to the crew types listed in its
 * getCrewGroups() (to all when the list is empty). A requirement counts as selected once its value
 * differs from the default; the acceleration requirement is the one tips are paid through.
 */
public class RequirementsManager {

    /** Fired when the rider's values change. */
    public interface Callback {
        void onRequirementsChanged();
    }

    /** More rows than this need the list to scroll. */
    private static final int ROWS_WITHOUT_SCROLLING = 5;

    private static RequirementsManager instance;

    private final BehaviorSubject<RequirementsInfo> requirementsSubject = BehaviorSubject.create();
    private final Map<Integer, List<Requirement>> valuesByCrewType = new HashMap<>();
    private final Map<Integer, List<Requirement>> savedByCrewType = new HashMap<>();
    private RequirementsInfo requirementsInfo;
    private CacheInfo cacheInfo;
    private Callback callback;

    public static RequirementsManager getInstance() {
        if (instance == null) {
            instance = new RequirementsManager();
        }
        return instance;
    }

    /** True unless the list was loaded for this company in this run. */
    public static boolean shouldUpdate(CacheInfo cacheInfo, TaxiCompany company) {
        return cacheInfo == null || !cacheInfo.isLoadedFor(company);
    }

    public CacheInfo getCacheInfo() {
        return cacheInfo;
    }

    public void setCacheState(CacheInfo.State state) {
        if (cacheInfo != null) {
            cacheInfo.setState(state);
        }
    }

    /** Loads the list ({"code":0,"data":RequirementsInfo}); the rider's values start over. */
    public Completable loadRequirements() {
        return Completable.fromAction(() -> {
            RequirementsInfo info = new Gson()
                    .fromJson(OrderApi.readData(OrderApi.getInstance().get(
                    TaxophoneApiParamsKeeper.getRequirementsRequest(), AuthProvider.getInstance().getToken(), null)),
                    RequirementsInfo.class);
            requirementsInfo = info;
            valuesByCrewType.clear();
            savedByCrewType.clear();
            cacheInfo = new CacheInfo(GarlaVexManager.getInstance().getSelectedGroup(), CacheInfo.State.LOADED);
            requirementsSubject.onNext(info);
        });
    }

    public Observable<RequirementsInfo> getRequirementsSubject() {
        return requirementsSubject;
    }

    /** Null before the first load. */
    public RequirementsInfo getRequirementsInfo() {
        return requirementsInfo;
    }

    public boolean isRequirementsReady() {
        return requirementsInfo != null;
    }

    private List<Requirement> getItems() {
        return requirementsInfo != null && requirementsInfo.getItems() != null
                ? requirementsInfo.getItems() : new ArrayList<>();
    }

    private static boolean isSelected(Requirement requirement) {
        return requirement.getValue() != null && requirement.getValue().isValueChanged();
    }

    private static Integer key(CrewType crewType) {
        return crewType != null ? crewType.getId() : null;
    }

    // ---- lists ----

    /** Every known requirement; acceleration ones only when asked for. */
    public List<Requirement> getRequirements(boolean withAcceleration) {
        List<Requirement> result = new ArrayList<>();
        for (Requirement item : getItems()) {
            if (item != null && (withAcceleration || !item.isAcceleration())) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Fresh copies, at their default values, of the requirements the crew type offers; all of them
     * while no crew type is chosen (a null id).
     */
    public List<Requirement> getDefaultRequirements(CrewType crewType) {
        Integer id = key(crewType);
        List<Requirement> result = new ArrayList<>();
        for (Requirement item : getItems()) {
            if (item == null) {
                continue;
            }
            List<Integer> crewGroups = item.getCrewGroups();
            if (id == null || crewGroups == null || crewGroups.isEmpty() || crewGroups.contains(id)) {
                result.add(new Requirement(item));
            }
        }
        return result;
    }

    /** The rider's values for the crew type, starting from the defaults; never null. */
    public List<Requirement> getRequirements(CrewType crewType) {
        Integer id = key(crewType);
        List<Requirement> values = valuesByCrewType.get(id);
        if (values == null) {
            values = getDefaultRequirements(crewType);
            valuesByCrewType.put(id, values);
        }
        return values;
    }

    /** The crew type's requirements, only the selected ones and without acceleration if asked. */
    public List<Requirement> getRequirements(CrewType crewType, boolean onlySelected, boolean withAcceleration) {
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : getRequirements(crewType)) {
            if ((!onlySelected || isSelected(requirement))
                    && (withAcceleration || !requirement.isAcceleration())) {
                result.add(requirement);
            }
        }
        return result;
    }

    public List<Requirement> getSelectedRequirements(CrewType crewType, boolean onlySelected, boolean withAcceleration) {
        return getRequirements(crewType, onlySelected, withAcceleration);
    }

    public List<Requirement> getRequirementsForCrew(CrewType crewType, boolean onlySelected, boolean withAcceleration) {
        return getRequirements(crewType, onlySelected, withAcceleration);
    }

    public List<Requirement> getRequirementsFor(CrewType crewType) {
        return getRequirements(crewType);
    }

    public List<Requirement> getSelectedFor(CrewType crewType) {
        return getRequirements(crewType, true, true);
    }

    /** The requirement tips are paid through, null when the crew type has none. */
    public Requirement getTipsRequirement(CrewType crewType) {
        for (Requirement requirement : getRequirements(crewType)) {
            if (requirement.isAcceleration()) {
                return requirement;
            }
        }
        return null;
    }

    private CrewType selected() {
        return CrewTypeManager.getInstance().getSelectedCrewType();
    }

    /** The chosen crew type offers requirements other than acceleration. */
    public boolean isEnabled() {
        return !getRequirements(selected(), false, false).isEmpty();
    }

    public boolean hasSelectedRequirements() {
        return !getRequirements(selected(), true, true).isEmpty();
    }

    public boolean fitsWithoutScrolling() {
        return getRequirements(selected(), false, false).size() <= ROWS_WITHOUT_SCROLLING;
    }

    // ---- changes ----

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private void notifyChanged() {
        if (callback != null) {
            callback.onRequirementsChanged();
        }
    }

    public void setRequirements(CrewType crewType, List<Requirement> requirements) {
        valuesByCrewType.put(key(crewType), requirements);
        notifyChanged();
    }

    /** Puts the given values (e.g. a saved draft's) on the chosen crew type's requirements. */
    public void setSelected(List<Requirement> requirements) {
        if (requirements == null) {
            return;
        }
        List<Requirement> values = getRequirements(selected());
        for (Requirement requirement : requirements) {
            for (int i = 0; i < values.size(); i++) {
                if (requirement != null && values.get(i).getRequirementId() == requirement.getRequirementId()) {
                    values.set(i, new Requirement(requirement));
                }
            }
        }
        notifyChanged();
    }

    /**
     * Carries the values set on one crew type over to the requirements another crew type shares;
     * returns the requirements carried over.
     */
    public List<Requirement> switchRequirements(CrewType from, CrewType to) {
        List<Requirement> carried = new ArrayList<>();
        List<Requirement> target = getRequirements(to);
        for (Requirement requirement : getRequirements(from, true, true)) {
            for (int i = 0; i < target.size(); i++) {
                if (target.get(i).getRequirementId() == requirement.getRequirementId()) {
                    Requirement copy = new Requirement(requirement);
                    target.set(i, copy);
                    carried.add(copy);
                }
            }
        }
        notifyChanged();
        return carried;
    }

    /** Remembers the crew type's values, e.g. once an order edit is applied. */
    public void saveCrewType(CrewType crewType) {
        List<Requirement> copy = new ArrayList<>();
        for (Requirement requirement : getRequirements(crewType)) {
            copy.add(new Requirement(requirement));
        }
        savedByCrewType.put(key(crewType), copy);
    }

    /** Goes back to the values saveCrewType remembered, dropping later edits. */
    public void restoreCrewType(CrewType crewType) {
        List<Requirement> saved = savedByCrewType.get(key(crewType));
        if (saved != null) {
            List<Requirement> copy = new ArrayList<>();
            for (Requirement requirement : saved) {
                copy.add(new Requirement(requirement));
            }
            valuesByCrewType.put(key(crewType), copy);
        }
    }

    /** Every crew type goes back to the default values. */
    public void clearRequirements() {
        valuesByCrewType.clear();
        notifyChanged();
    }

    public void reset() {
        valuesByCrewType.clear();
        savedByCrewType.clear();
    }

    /** Forgets the list too, so the next sync loads it again. */
    public void clear() {
        reset();
        requirementsInfo = null;
        cacheInfo = null;
    }
}
