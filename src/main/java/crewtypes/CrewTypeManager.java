package crewtypes;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import api.OrderApi;

import app.crew.selection.CrewGroupSelector;
import app.crew.selection.CrewTypeUtils;
import app.garlavex.GarlaVexManager;
import app.payments.PaymentManager;

import auth.AuthProvider;

import cache.CacheInfo;

import companies.TaxiCompany;

import crewgroups.CrewGroup;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import logging.ErrorLogger;

import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ManagedCrewType;

import tariffs.TariffManager;

/**
 * The crew types (tariffs; the server calls them crew groups) of the selected company and the one
 * chosen for the order. The list comes from getCrewGroupsRequest and is cached per company; the
 * choice is made by CrewGroupSelector. A super group and its members share getGroupName(); a
 * packet type names its packet group in getPacketGroupName().
 */
public class CrewTypeManager {

    private static CrewTypeManager instance;

    private final CrewGroupSelector selector = new CrewGroupSelector(true);
    private CacheInfo cacheInfo;
    private boolean selectionEnabled = true;
    private boolean selectionLocked;
    private boolean crewTypeChanged;
    private boolean markersRefresh;
    private boolean updateRequired;
    private boolean resetRequired;

    public static CrewTypeManager getInstance() {
        if (instance == null) {
            instance = new CrewTypeManager();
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

    // ---- loading ----

    /**
     * Loads the company's crew types ({"code":0,"data":CrewGroup}), caches them and chooses the
     * crew type again.
     */
    public Single<CrewGroup> loadCrewTypes() {
        return Single.fromCallable(() -> {
            CrewGroup crewGroup = new Gson()
                    .fromJson(OrderApi.readData(OrderApi.getInstance().get(
                    TaxophoneApiParamsKeeper.getCrewGroupsRequest(), AuthProvider.getInstance().getToken(), null)),
                    CrewGroup.class);
            selector.updateCrewGroups(crewGroup);
            cacheInfo = new CacheInfo(GarlaVexManager.getInstance().getSelectedGroup(), CacheInfo.State.LOADED);
            updateRequired = false;
            markersRefresh = true;
            return crewGroup;
        });
    }

    /** Tells the subscribers the list is ready. */
    public void notifyUpdated() {
        CrewGroup crewGroup = selector.getCrewGroups();
        if (crewGroup != null) {
            selector.crewGroupsSubject.onNext(crewGroup);
        }
        markersRefresh = true;
    }

    /** Loads the list again, for another client may see other crew types. */
    public void reload() {
        loadCrewTypes().subscribeOn(Schedulers.io())
                .subscribe(crewGroup -> {}, ErrorLogger.getInstance()::logError);
    }

    /** Chooses again for the current client from the cached list. */
    public void refresh() {
        selector.refreshSelection();
        markersRefresh = true;
    }

    public Observable<CrewGroup> getCrewGroupSubject() {
        return selector.crewGroupsSubject;
    }

    // ---- the list ----

    /** The crew types the current client may order; null before the first load. */
    public CrewGroup getCrewGroup() {
        return CrewTypeUtils.filterCrewGroup(selector.getCrewGroups());
    }

    /** Every crew type of the client's list, hidden ones too; never null. */
    public List<CrewType> getAllCrewTypes() {
        List<CrewType> result = new ArrayList<>();
        CrewGroup crewGroup = getCrewGroup();
        if (crewGroup != null && crewGroup.getCrewTypes() != null) {
            for (CrewType crewType : crewGroup.getCrewTypes()) {
                if (crewType != null) {
                    result.add(crewType);
                }
            }
        }
        return result;
    }

    /** The crew types to show; with withHidden, the hidden ones too. Never null. */
    public List<CrewType> getCrewTypes(boolean withHidden) {
        List<CrewType> result = new ArrayList<>();
        for (CrewType crewType : getAllCrewTypes()) {
            if (withHidden || !crewType.isHidden() && crewType.getGroupProperties() != CrewType.CrewGroupProperties.HIDE) {
                result.add(crewType);
            }
        }
        return result;
    }

    public boolean hasCrewTypes(boolean withHidden) {
        return !getCrewTypes(withHidden).isEmpty();
    }

    /** Whether the list holds super groups or packet groups. */
    public boolean hasCrewGroups() {
        for (CrewType crewType : getCrewTypes(false)) {
            if (crewType.isSuperGroup() || crewType.isPacketGroup()) {
                return true;
            }
        }
        return false;
    }

    public List<Integer> getCrewGroupIds() {
        List<Integer> ids = new ArrayList<>();
        for (CrewType crewType : getAllCrewTypes()) {
            if (crewType.getId() != null) {
                ids.add(crewType.getId());
            }
        }
        return ids;
    }

    /** The names of the crew types shown, in list order. */
    public List<String> getOptionNames() {
        List<String> names = new ArrayList<>();
        for (CrewType crewType : getCrewTypes(false)) {
            names.add(crewType.getName());
        }
        return names;
    }

    /** Null when no crew type has this id. */
    public CrewType getCrewTypeById(int id) {
        for (CrewType crewType : getAllCrewTypes()) {
            if (crewType.getId() != null && crewType.getId() == id) {
                return crewType;
            }
        }
        return null;
    }

    public CrewType getType(int id) {
        return getCrewTypeById(id);
    }

    /** The type marked default, else the first one; null with an empty list. */
    public CrewType getDefaultCrewType() {
        List<CrewType> crewTypes = getAllCrewTypes();
        for (CrewType crewType : crewTypes) {
            if (crewType.isDefault()) {
                return crewType;
            }
        }
        return crewTypes.isEmpty() ? null : crewTypes.get(0);
    }

    // ---- groups ----

    /** The super group the type belongs to, the type itself when it is one; null for none. */
    public CrewType getSuperGroup(CrewType crewType) {
        if (crewType == null || crewType.isSuperGroup()) {
            return crewType;
        }
        if (!crewType.isGroupMember()) {
            return null;
        }
        for (CrewType candidate : getAllCrewTypes()) {
            if (candidate.isSuperGroup() && candidate.getGroupName() != null
                    && candidate.getGroupName().equals(crewType.getGroupName())) {
                return candidate;
            }
        }
        return null;
    }

    public CrewType getSuperCrewType(CrewType crewType) {
        return getSuperGroup(crewType);
    }

    /** The super group of the type, or the type itself when it has none. */
    public CrewType resolveSuperGroup(CrewType crewType) {
        CrewType superGroup = getSuperGroup(crewType);
        return superGroup != null ? superGroup : crewType;
    }

    /** The members of a super group; never null. */
    public List<CrewType> getUsualGroups(CrewType superGroup) {
        List<CrewType> members = new ArrayList<>();
        if (superGroup == null || superGroup.getGroupName() == null) {
            return members;
        }
        for (CrewType crewType : getCrewTypes(false)) {
            if (!crewType.isSuperGroup() && crewType.isGroupMember()
                    && superGroup.getGroupName().equals(crewType.getGroupName())) {
                members.add(crewType);
            }
        }
        return members;
    }

    public List<CrewType> getGroupCrewTypes(CrewType superGroup) {
        return getUsualGroups(superGroup);
    }

    public List<CrewType> getSubCrewTypes(CrewType superGroup) {
        return getUsualGroups(superGroup);
    }

    // ---- the choice ----

    public CrewType getSelectedCrewType() {
        return selector.getSelectedCrewType();
    }

    /** -1 while no real crew type is chosen. */
    public int getSelectedCrewTypeId() {
        CrewType selected = getSelectedCrewType();
        return selected != null && selected.getId() != null ? selected.getId() : -1;
    }

    /** A null type is ignored. */
    public void setSelectedCrewType(CrewType crewType) {
        if (crewType == null) {
            return;
        }
        CrewType selected = getSelectedCrewType();
        if (selected != null && !selected.equals(crewType)) {
            crewTypeChanged = true;
        }
        selector.setSelectedCrewType(crewType);
        markersRefresh = true;
        TariffManager.getInstance().onCrewTypeSelected();
    }

    public void selectCrewType(CrewType crewType) {
        setSelectedCrewType(crewType);
    }

    /** Chooses again by the usual rules (the stored preference, then the first shown type). */
    public void clearSelection() {
        selector.applySelection(getCrewGroup(), true);
        crewTypeChanged = false;
        markersRefresh = true;
    }

    /** Back to "no tariff chosen". */
    public void resetSelectedType() {
        selector.setSelectedCrewType(new ManagedCrewType());
        crewTypeChanged = false;
        markersRefresh = true;
    }

    /** Chooses again; after setUpdateRequired(true) the list is loaded anew first. */
    public void resetSelection() {
        if (updateRequired) {
            reload();
        } else {
            clearSelection();
        }
    }

    public void setUpdateRequired(boolean updateRequired) {
        this.updateRequired = updateRequired;
    }

    public void setResetRequired(boolean resetRequired) {
        this.resetRequired = resetRequired;
    }

    /** After setResetRequired(true), chooses again for the newly selected client. */
    public void reset() {
        if (resetRequired) {
            resetRequired = false;
            selector.applySelection(getCrewGroup(), false);
            crewTypeChanged = false;
            markersRefresh = true;
        }
    }

    /** Forgets the load state and the flags, so the next sync loads the list again. */
    public void clear() {
        cacheInfo = null;
        selectionLocked = false;
        crewTypeChanged = false;
        updateRequired = false;
        resetRequired = false;
    }

    /** A real crew type (not the "no tariff" placeholder) is chosen. */
    public boolean hasSelection() {
        CrewType selected = getSelectedCrewType();
        return selected != null && !(selected instanceof ManagedCrewType);
    }

    public boolean isGroupSelected() {
        return hasSelection();
    }

    public boolean isCrewTypeChanged() {
        return crewTypeChanged;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public boolean isSelectionLocked() {
        return selectionLocked;
    }

    public void setSelectionLocked(boolean selectionLocked) {
        this.selectionLocked = selectionLocked;
    }

    /** The crew type may be chosen and there is one to choose. */
    public boolean isAvailable() {
        return selectionEnabled && hasCrewTypes(false);
    }

    /** For a plain order the choice is offered only when there are two or more crew types. */
    public boolean isAvailable(boolean extendedOrder) {
        return isAvailable() && (extendedOrder || getCrewTypes(false).size() > 1);
    }

    /** A single crew type is chosen without the rider. */
    public boolean isAutoSelect() {
        return getCrewTypes(false).size() == 1;
    }

    public boolean isEnabledForOrder() {
        CrewType selected = getSelectedCrewType();
        return selectionEnabled && hasSelection() && selected.isEnabled();
    }

    public boolean isAllowed() {
        CrewType selected = getSelectedCrewType();
        return selected != null && selected.isAllowed();
    }

    public boolean isDeliveryMode() {
        CrewType selected = getSelectedCrewType();
        return selected != null && selected.isDelivery();
    }

    /**
     * Cash is the chosen payment and a crew type to pay for is known: for an extended order the
     * chosen one, otherwise the chosen or the default one.
     */
    public boolean hasCashPayment(boolean extendedOrder) {
        CrewType crewType = extendedOrder || hasSelection() ? getSelectedCrewType() : getDefaultCrewType();
        return crewType != null && PaymentManager.getInstance().getPaymentOptions().isCashPayment();
    }

    public boolean needsMarkersRefresh() {
        return markersRefresh;
    }

    public void setNeedsMarkersRefresh(boolean markersRefresh) {
        this.markersRefresh = markersRefresh;
    }
}
