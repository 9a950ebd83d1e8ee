/*
 * Chooses the current crew type from the cached crew group, the stored preferred id and the
 * current client's group rules. The constructor and updateCrewGroups run applySelection on the
 * filtered group and then push the unfiltered group to crewGroupsSubject; updateCrewGroups saves
 * it to the cache first. Every selection goes through setSelectedCrewType, which also stores the
 * id as a preference that readPreferredGroupId reads on the next pass. refreshSelection,
 * applyClientPreference and resolveCrewType re-pick from the cache, favouring the client's
 * personal group id. applySelection also toggles SybeRaManager's active flag and OrderManager's
 * preliminary flag.
 */
package app.crew.selection;

import cache.CacheManager;

import app.clientinfo.ClientInfoRepository;

import crewgroups.CrewGroup;

import logging.ErrorLogger;

import app.order.OrderManager;

import app.sybera.SybeRaManager;

import app.preferences.Preferences;

import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ManagedCrewType;

public class CrewGroupSelector {

    /**
     * Replays the latest unfiltered group to each new subscriber; nothing is emitted while the
     * cache holds no group, and updateCrewGroups never pushes null.
     */
    public BehaviorSubject<CrewGroup> crewGroupsSubject = BehaviorSubject.create();
    /**
     * Null until the constructor's applySelection runs, which assigns it on every path.
     */
    private CrewType selectedCrewType;
    /**
     * Lets the first applySelection choose default or hidden types. It is cleared at the end of
     * applySelection, but the early returns after a special or preferred match leave it as it was.
     */
    private boolean allowHidden;

    public CrewGroupSelector(boolean isFirst) {
        allowHidden = isFirst;
        CrewGroup crewGroups = CacheManager.getInstance().getCrewGroups();
        applySelection(CrewTypeUtils.filterCrewGroup(crewGroups), false);
        if (crewGroups != null) {
            crewGroupsSubject.onNext(crewGroups);
        }
    }

    public static void saveCrewGroups(CrewGroup crewGroup) {
        CacheManager.getInstance().saveCrewGroups(crewGroup);
    }

    public CrewGroup getCrewGroups() {
        return CacheManager.getInstance().getCrewGroups();
    }

    public CrewType getSelectedCrewType() {
        return selectedCrewType;
    }

    /**
     * Re-picks from the cache when the client is group-restricted, when the placeholder is
     * selected although the filtered cache has types, or when the selected type asks for a
     * refresh. The type whose id equals the personal group id wins, then the first cached type,
     * then a placeholder if the filtered group is null or empty. Example: personal id 12 with
     * cached types 4 and 12 selects 12; with types 4 and 7 it selects 4.
     */
    public void refreshSelection() {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (currentClient == null) {
            return;
        }

        boolean shouldApply = currentClient.isCrewGroupRestricted() || hasPlaceholderWithGroups() || hasSelectedCrewType();
        if (!shouldApply) {
            return;
        }

        int clientId = currentClient.getPersonalGroupId();
        // A personal id of zero or below is enough only when a selection-based trigger holds; the
        // loop then matches only a type with that same id, otherwise the first type is taken.
        if (clientId <= 0 && !hasPlaceholderWithGroups() && !hasSelectedCrewType()) {
            return;
        }

        CrewGroup crewGroup = CrewTypeUtils.filterCrewGroup(getCrewGroups());
        CrewType next;
        if (crewGroup == null) {
            next = new ManagedCrewType();
        } else {
            List<CrewType> crewTypes = Collections.unmodifiableList(crewGroup.getCrewTypes());
            if (crewTypes.isEmpty()) {
                next = new ManagedCrewType();
            } else {
                for (CrewType crewType : crewTypes) {
                    if (crewType != null && crewType.getId() == clientId) {
                        setSelectedCrewType(crewType);
                        return;
                    }
                }
                next = crewTypes.get(0);
            }
        }

        setSelectedCrewType(next);
    }

    /**
     * Null input is ignored. The group is saved first because resolveCrewType reads the cache
     * while applySelection runs, and it is published only after the selection is settled.
     */
    public void updateCrewGroups(CrewGroup newCrewGroup) {
        if (newCrewGroup != null) {
            saveCrewGroups(newCrewGroup);
            applySelection(CrewTypeUtils.filterCrewGroup(newCrewGroup), false);
            crewGroupsSubject.onNext(newCrewGroup);
        }
    }

    /**
     * The placeholder is stored as -1, which readPreferredGroupId treats as no preference; other
     * types store their id, so 7 becomes "7". The argument must be non-null because its id is
     * read.
     */
    public void setSelectedCrewType(CrewType crewType) {
        String id = crewType instanceof ManagedCrewType ? "-1" : String.valueOf(crewType.getId());
        Preferences.putString("PreferdeCrewGroupType", id);
        selectedCrewType = crewType;
    }

    /**
     * Works on an already filtered group in this order: the stored preferred id, then the
     * SybeRa-active rule, then the first available, default or placeholder type. isSilent is
     * passed to resolveCrewType, where true skips the assigned-groups check for a restricted
     * client with a positive personal id.
     */
    public void applySelection(CrewGroup crewGroups, boolean isSilent) {
        ManagedCrewType managedType = new ManagedCrewType();
        if (crewGroups != null) {
            List<CrewType> crewTypes = crewGroups.getCrewTypes();
            int preferedCrewGroupId = readPreferredGroupId();
            if (crewTypes != null && !crewTypes.isEmpty()) {
                List<CrewType> usedCrewTypes;
                // With several types, nulls and HIDE-property types are dropped, but a
                // single-element list is copied unchanged. Example: [A(HIDE), B] becomes [B],
                // while [A(HIDE)] stays [A(HIDE)].
                if (crewTypes.size() > 1) {
                    usedCrewTypes = new ArrayList<>(crewTypes.size());
                    for (CrewType crewType : crewTypes) {
                        if (crewType != null && crewType.getGroupProperties() != CrewType.CrewGroupProperties.HIDE) {
                            usedCrewTypes.add(crewType);
                        }
                    }
                } else {
                    usedCrewTypes = new ArrayList<>(crewTypes);
                }
                // -100 stands for the special crew group
                if (preferedCrewGroupId == -100) {
                    // The special type is used only when the client allows it and the group holds
                    // one. hasSpecialGroup scans the full list, including HIDE types. Otherwise
                    // SybeRa is turned off and the fallback rules below decide, skipping the
                    // preferred-id loop.
                    ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
                    if (currentClient != null && currentClient.isSpecialGroupAllowed() && hasSpecialGroup(crewGroups)) {
                        CrewType specialCrewType = CrewTypeUtils.getSpecialCrewType();
                        SybeRaManager.getInstance().setActive(true);
                        setSelectedCrewType(specialCrewType);
                        return;
                    }
                    SybeRaManager.getInstance().setActive(false);
                } else if (preferedCrewGroupId != -1) {
                    // A stored id matches only a non-special type, and default or hidden types
                    // also need allowHidden. Example: stored 5 names a default type while
                    // allowHidden is false, so the loop skips it and the fallback rules choose.
                    for (CrewType crewType : usedCrewTypes) {
                        if (crewType.getId().equals(preferedCrewGroupId)
                                && !crewType.isSpecial()
                                && (!crewType.isDefault() || crewType.isDefault() && allowHidden)
                                && (!crewType.isHidden() || crewType.isHidden() && allowHidden)) {
                            setSelectedCrewType(resolveCrewType(crewType, isSilent));
                            // The flag comes from the matched type, even when resolveCrewType
                            // returned a different one.
                            OrderManager.getInstance().setPreliminaryChanged(!crewType.isDefault());
                            return;
                        }
                    }
                }

                // After a -100 preference that could not be honoured, this flag was just turned
                // off. When it is active, only a special first type is kept and anything else
                // becomes the placeholder.
                boolean isBundleActive = SybeRaManager.getInstance().isActive();
                if (isBundleActive) {
                    if (!usedCrewTypes.isEmpty() && usedCrewTypes.get(0).isSpecial()) {
                        setSelectedCrewType(resolveCrewType(usedCrewTypes.get(0), isSilent));
                    } else {
                        setSelectedCrewType(managedType);
                    }
                } else {
                    // A special first available type is replaced by CrewTypeUtils' special type
                    // and turns SybeRa on. With allowHidden set, findFirstAvailableCrewType
                    // returns any non-null type, so the default branch is never taken then.
                    CrewType firstAvailableCrewType = findFirstAvailableCrewType(usedCrewTypes);
                    CrewType defaultCrewType = findDefaultCrewType(usedCrewTypes);
                    if (firstAvailableCrewType != null) {
                        if (!firstAvailableCrewType.isSpecial()) {
                            setSelectedCrewType(resolveCrewType(firstAvailableCrewType, isSilent));
                            OrderManager.getInstance().setPreliminaryChanged(!firstAvailableCrewType.isDefault());
                        } else {
                            setSelectedCrewType(CrewTypeUtils.getSpecialCrewType());
                            SybeRaManager.getInstance().setActive(true);
                        }
                    } else if (defaultCrewType != null) {
                        setSelectedCrewType(defaultCrewType);
                    } else {
                        setSelectedCrewType(managedType);
                    }
                }
            } else {
                setSelectedCrewType(managedType);
                SybeRaManager.getInstance().setActive(false);
            }
        } else {
            setSelectedCrewType(managedType);
            SybeRaManager.getInstance().setActive(false);
        }

        allowHidden = false;
    }

    /**
     * Returns the first non-null type when allowHidden is set, otherwise the first that is neither
     * default nor hidden, and null when none qualifies.
     */
    private CrewType findFirstAvailableCrewType(List<CrewType> usedCrewTypes) {
        if (usedCrewTypes != null && !usedCrewTypes.isEmpty()) {
            for (CrewType crewType : usedCrewTypes) {
                if (crewType != null) {
                    if (allowHidden) {
                        return crewType;
                    } else if (!crewType.isDefault() && !crewType.isHidden()) {
                        return crewType;
                    }
                }
            }
        }

        return null;
    }

    private CrewType findDefaultCrewType(List<CrewType> usedCrewTypes) {
        if (usedCrewTypes != null && !usedCrewTypes.isEmpty()) {
            for (CrewType crewType : usedCrewTypes) {
                if (crewType != null && crewType.isDefault()) {
                    return crewType;
                }
            }
        }

        return null;
    }

    private boolean hasSpecialGroup(CrewGroup crewGroup) {
        if (crewGroup == null) {
            return false;
        }

        List<CrewType> groups = crewGroup.getCrewTypes();
        if (groups != null && !groups.isEmpty()) {
            for (CrewType group : groups) {
                if (group != null && group.isSpecial()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * An empty stored value or one that does not parse gives -1, the no-preference value; a parse
     * failure is also logged. Example: "12" gives 12 and "abc" gives -1.
     */
    private int readPreferredGroupId() {
        String groupIdStr = Preferences.getString("PreferdeCrewGroupType");
        if (groupIdStr.equalsIgnoreCase("")) {
            return -1;
        } else {
            try {
                return Integer.parseInt(groupIdStr);
            } catch (NumberFormatException ex) {
                ErrorLogger.getInstance().logError(ex);
                return -1;
            }
        }
    }

    private boolean hasPlaceholderWithGroups() {
        CrewType selected = getSelectedCrewType();
        CrewGroup groups = CrewTypeUtils.filterCrewGroup(getCrewGroups());
        List<CrewType> crewGroups = groups != null ? groups.getCrewTypes() : new ArrayList<>();
        return selected instanceof ManagedCrewType && !crewGroups.isEmpty();
    }

    private boolean hasSelectedCrewType() {
        CrewType selected = getSelectedCrewType();
        return selected != null && selected.requiresRefresh();
    }

    /**
     * Keeps preferredCrewType unless the client is restricted and has a positive personal id. In
     * that case it stays only when the assigned list exists, is empty or contains its id, and
     * isSilent is false. Otherwise the result is the cached type with the personal id, else the
     * first cached type, else a placeholder. Example: personal 3, assigned [3, 4] and preferred 4
     * give 4, but with isSilent they give type 3 if it is cached.
     */
    private CrewType resolveCrewType(CrewType preferredCrewType, boolean isSilent) {
        if (preferredCrewType == null) {
            return new ManagedCrewType();
        }

        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (currentClient == null) {
            return preferredCrewType;
        }

        if (!currentClient.isCrewGroupRestricted()) {
            return preferredCrewType;
        }

        int personalGroupId = currentClient.getPersonalGroupId();
        if (personalGroupId <= 0) {
            return preferredCrewType;
        }

        List<Integer> assignedGroups = currentClient.getAssignedGroups();
        if (assignedGroups != null) {
            List<Integer> immutableAssignedGroups = Collections.unmodifiableList(assignedGroups);
            if ((immutableAssignedGroups.isEmpty()
                    || immutableAssignedGroups.contains(preferredCrewType.getId()))
                    && !isSilent) {
                return preferredCrewType;
            }
        }

        CrewGroup crewGroup = CrewTypeUtils.filterCrewGroup(getCrewGroups());
        if (crewGroup == null) {
            return new ManagedCrewType();
        }

        List<CrewType> crewTypes = Collections.unmodifiableList(crewGroup.getCrewTypes());
        if (crewTypes.isEmpty()) {
            return new ManagedCrewType();
        }

        for (CrewType crewType : crewTypes) {
            if (crewType != null && crewType.getId() == personalGroupId) {
                return crewType;
            }
        }

        return crewTypes.get(0) != null ? crewTypes.get(0) : new ManagedCrewType();
    }


    /**
     * For a restricted client, keeps the selection when its id is assigned; otherwise it moves the
     * selection to the personal group type and re-emits the client. The selection's id is read, so
     * a selection must exist, which the constructor provides.
     */
    public void applyClientPreference() {

        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (currentClient == null) {
            return;
        }

        if (!currentClient.isCrewGroupRestricted()) {
            return;
        }

        CrewType selected = getSelectedCrewType();
        if (currentClient.getAssignedGroups() != null
                && Collections.unmodifiableList(currentClient.getAssignedGroups()).contains(selected.getId())) {
            return;
        }

        int personalGroupId = currentClient.getPersonalGroupId();
        if (personalGroupId <= 0) {
            return;
        }

        CrewGroup crewGroup = CrewTypeUtils.filterCrewGroup(getCrewGroups());
        CrewType selectedType;
        // A missing or empty filtered group falls back to the placeholder and still publishes the
        // client.
        if (crewGroup == null) {
            selectedType = new ManagedCrewType();
            setSelectedCrewType(selectedType);
        } else {
            List<CrewType> crewTypes = Collections.unmodifiableList(crewGroup.getCrewTypes());
            if (crewTypes.isEmpty()) {
                selectedType = new ManagedCrewType();
                setSelectedCrewType(selectedType);
            } else {
                // A -100 selection is kept, without publishing, when the client may use the
                // special group and a special type is cached.
                if (selected.getId() == -100 && currentClient.isSpecialGroupAllowed()) {
                    for (CrewType crewType : crewTypes) {
                        if (crewType != null && crewType.isSpecial()) {
                            return;
                        }
                    }
                }

                boolean found = false;
                for (CrewType crewType : crewTypes) {
                    if (crewType != null && crewType.getId() == personalGroupId) {
                        setSelectedCrewType(crewType);
                        found = true;
                        break;
                    }
                }
                // Without the personal group nothing changes and no update is published
                if (!found) {
                    return;
                }
            }
        }

        // Pushes the same client again on the repository subject, so its observers are notified
        // once the selection has changed.
        ClientInfoRepository.getInstance().getClientSubject().onNext(currentClient);
    }

}
