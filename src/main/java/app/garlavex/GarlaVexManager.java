/*
 * Holds one shared selection state over a fetched GarlaVexInfo, meaning its companies
 * (TaxiCompany) and their cities (City). Selection is kept mainly as selected flags on those
 * objects rather than in fields. The company lookups find nothing until loadGroupInfo has stored
 * data. Most methods walk groupInfo.getCompanies() in list order and skip null entries. Several
 * queries rewrite flags as they go, so read-style calls such as hasItems or findSelectedGroup
 * change state, while selectGroup persists its choice through GroupPreferences and emits it on the
 * selection subject.
 */
package app.garlavex;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.api.router.Router;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;

import groupdata.GroupFilter;
import groupdata.GroupPreferences;
import groupdata.GroupRequests;
import groupdata.GroupStorage;

import cities.City;
import companies.TaxiCompany;

public class GarlaVexManager {

    /**
     * Created lazily on the first getInstance() call. Several methods call getInstance() instead
     * of using this, so they act on that shared instance.
     */
    private static GarlaVexManager instance = null;

    private GarlaVexInfo groupInfo;
    /**
     * Set only by setSelectedItem and trySelectSingleItem. It is separate from the City selected
     * flags, which findFirstSelectedItem and most lookups read, so the two can disagree.
     */
    private City selectedItem;
    /**
     * Written by selectGroup and setSelectedGroup. findSelectedGroup ignores it and reads the
     * company flags instead.
     */
    private TaxiCompany selectedGroup;
    private boolean autoSelect;
    private boolean singleMode;
    private boolean selectable;
    private boolean visible;
    /**
     * Set by lock() and never cleared in this class, so after lock() isEnabled stays false for the
     * life of the instance.
     */
    private boolean locked;
    /**
     * Fed only by selectGroup. As a PublishSubject it delivers each company only to observers
     * subscribed at that moment, with no replay.
     */
    private final PublishSubject<TaxiCompany> selectionSubject = PublishSubject.create();

    public static GarlaVexManager getInstance() {
        if (instance == null)
            instance = new GarlaVexManager();
        return instance;
    }

    public void clearStored() {
        GroupPreferences.clear();
    }

    public void flushStored() {
        GroupPreferences.flush();
    }

    public boolean isEnabled() {
        return GroupPreferences.isEnabled() && !locked;
    }

    public boolean isRouterEnabled() {
        return Router.getInstance().isEnabled();
    }

    public void setRouterFlag(boolean flag) {
        Router.getInstance().setEnabled(flag);
    }

    public boolean isAutoSelect() {
        return autoSelect;
    }

    public boolean isSingleMode() {
        return singleMode;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean hasItems() {
        // Counts distinct available cities. getSelectableItems also rewrites their selected flags,
        // so this check has side effects.
        return !getSelectableItems(true).isEmpty();
    }

    public boolean hasStored() {
        return GroupPreferences.hasStoredGroup();
    }

    public boolean hasMultipleItems() {
        return getSelectableItems(true).size() > 1;
    }

    public boolean hasMultipleGroupsForSelected() {
        // Uses the selectedItem field, not the flags. A null field gives an empty list and so
        // false.
        return getGroupsWithItem(getSelectedItem()).size() > 1;
    }

    public boolean hasUniqueGroupForSelected() {
        // Reads the flagged city rather than the selectedItem field. With no flagged city, true
        // means exactly one distinct company exists. Otherwise each company counts once, because
        // the inner loop breaks on its first equal city, and availability is ignored, unlike in
        // getGroupsWithItem. Example: companies A[x] and B[x, y] with x flagged give two matches
        // and return false.
        List<TaxiCompany> groups = Collections.unmodifiableList(getGroups());
        City selectedItem = findFirstSelectedItem();
        List<TaxiCompany> groupsWithItem = new ArrayList<>();
        if (selectedItem == null)
            return groups.size() == 1;
        for (TaxiCompany group : groups) {
            if (group == null || group.getCities() == null)
                continue;
            for (City i : group.getCities()) {
                if (i == null)
                    continue;
                if (i.equals(selectedItem)) {
                    groupsWithItem.add(group);
                    break;
                }
            }
        }
        if (groupsWithItem.size() == 1)
            return true;
        return false;
    }

    public boolean hasGroups() {
        return !getGroups().isEmpty();
    }

    public boolean isGroupInfoNull() {
        return groupInfo == null;
    }

    public City getSelectedItem() {
        return selectedItem;
    }

    public TaxiCompany getSelectedGroup() {
        return selectedGroup;
    }

    /** The selected company's key in the service group, which requests address it by. */
    public String getGroupId() {
        return selectedGroup != null ? selectedGroup.getName() : null;
    }

    public String getStoredString() {
        return GroupPreferences.getStoredGroup();
    }

    /**
     * Nothing is fetched until the Completable is subscribed. With force false and data already
     * loaded, it completes at once. If fetchGroupInfo returns null, the Maybe is empty, so
     * applyGroupInfo is skipped and groupInfo keeps its old value.
     */
    public Completable loadGroupInfo(boolean force) {
        GarlaVexManager vmg = this;
        if (force || groupInfo == null)
            return Maybe.fromCallable(GroupRequests::fetchGroupInfo)
                    .map(vmg::applyGroupInfo)
                    .ignoreElement();
        return Observable.empty().ignoreElements();

    }

    private GarlaVexInfo applyGroupInfo(GarlaVexInfo garlaVexInfo) throws Exception {
        // The field is assigned before saving, so if GroupStorage.save throws, the Completable
        // fails yet groupInfo already holds the new data.
        groupInfo = garlaVexInfo;
        GroupStorage.save(garlaVexInfo);
        return garlaVexInfo;
    }

    public void lock() {
        this.locked = true;
    }

    public Single<Boolean> observeRouterEnabled() {
        // The router flag is set when this method is called, whether or not the result is ever
        // subscribed. The status request itself runs only on subscribe.
        setRouterFlag(true);
        return Single.fromCallable(GroupRequests::fetchStatus);
    }

    public Single<Boolean> observeStored() {
        return Single.fromCallable(GroupRequests::fetchStatus);
    }

    public void selectItem(City item) {
        // Each non-matching city before the first match is unflagged, the match is flagged and
        // saved, and the method returns, so cities after it keep their old flags. Example: with
        // A[c1, c2] and B[c3] and c2 matching, c1 is cleared, c2 is flagged and c3 is left alone.
        if (groupInfo != null && groupInfo.getCompanies() != null) {
            for (TaxiCompany g : groupInfo.getCompanies()) {
                if (g == null || g.getCities() == null)
                    continue;
                for (City i : g.getCities()) {
                    if (i == null)
                        continue;
                    if (i.matches(item)) {
                        i.setSelected(true);
                        GroupPreferences.saveCity(i);
                        return;
                    } else
                        i.setSelected(false);
                }
            }
        }
    }

    public void selectSingleGroup() {
        // With no flagged city, getGroupsWithItem receives null and returns an empty list, so
        // nothing is selected.
        List<TaxiCompany> groupsWithItem = getGroupsWithItem(findFirstSelectedItem());
        if (groupsWithItem.size() == 1)
            selectGroup(groupsWithItem.get(0));
    }

    public void clearSelection() {
        // Acts on the shared instance. Which cities selectItem(null) unflags depends on
        // City.matches(null).
        getInstance().selectItem(null);
        getInstance().selectGroup(null);
    }

    public void selectGroupByName(String groupName) {
        // An unknown name leaves the current selection unchanged.
        TaxiCompany group = findGroupByName(groupName);
        if (group != null)
            selectGroup(group);
    }

    /**
     * Every company equal to grp is flagged, saved, emitted and becomes the selected company, and
     * the rest are cleared. Passing null clears them all and emits nothing, since equals(null) is
     * false.
     */
    public void selectGroup(TaxiCompany grp) {
        // When nothing equals grp, including when grp is null, every company is unflagged but the
        // selectedGroup field keeps its previous value.
        if (groupInfo != null && groupInfo.getCompanies() != null) {
            for (TaxiCompany g : groupInfo.getCompanies()) {
                if (g == null)
                    continue;
                if (g.equals(grp)) {
                    selectedGroup = g;
                    g.setSelected(true);
                    GroupPreferences.saveCompany(g);
                    selectionSubject.onNext(g);
                } else
                    g.setSelected(false);
            }
        }
    }

    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }

    public void setSingleMode(boolean singleMode) {
        this.singleMode = singleMode;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSelectedItem(City selectedItem) {
        this.selectedItem = selectedItem;
    }

    public void setSelectedGroup(TaxiCompany selectedGroup) {
        this.selectedGroup = selectedGroup;
    }

    public boolean trySelectSingleItem() {
        // Returns true only when more than one distinct available city exists and none is flagged.
        // With exactly one such city it fills the selectedItem field if no city is flagged, but
        // sets no flag and returns false, as it also does for zero.
        List<City> selectableItems = getSelectableItems(true);
        if (selectableItems.size() > 1)
            return findFirstSelectedItem() == null;
        if (selectableItems.size() == 1) {
            if (findFirstSelectedItem() == null)
                setSelectedItem(selectableItems.get(0));
        }

        return false;
    }

    public boolean updateSelection() {
        // Candidates are the companies holding the field's city, or all distinct companies when
        // the field is null. Suppose there is exactly one candidate, and either findSelectedGroup
        // yields null or no city is flagged while exactly one distinct available city exists. Then
        // the stored city is re-flagged when it is set, that company is selected and false is
        // returned. Otherwise the method returns whether findSelectedGroup yields null, which
        // happens only when the company list is null or empty or its first entry is null.
        City selectedItem = getSelectedItem();
        List<TaxiCompany> groups;
        if (selectedItem != null)
            groups = getGroupsWithItem(selectedItem);
        else
            groups = getGroups();
        if (groups.size() == 1 && findSelectedGroup() == null) {
            if (selectedItem != null)
                selectItem(selectedItem);
        } else if (groups.size() == 1 && findFirstSelectedItem() == null) {
            // we got a group, but has no item (and only one is available)
            if (getSelectableItems(true).size() == 1) {
                if (selectedItem != null)
                    selectItem(selectedItem);
            } else
                return findSelectedGroup() == null;
        } else
            return findSelectedGroup() == null;

        selectGroup(groups.get(0));
        return false;
    }

    public void markSelectedItem(City selectedItem) {
        // The non-distinct list is fetched first, and that call itself resets flags from the first
        // flagged city. The loop then flags exactly the available cities whose id equals the given
        // city's id. A null argument leaves only the first effect.
        List<City> items = GarlaVexManager.getInstance().getSelectableItems(false);
        if (selectedItem != null) {
            for (City item : items) {
                item.setSelected(selectedItem.getId() == item.getId());
            }
        }
    }

    public City matchItemInGroup(City foundItem) {
        // The group may be findSelectedGroup's fallback, the first company. On an equal city,
        // foundItem takes that city's id and is flagged itself, while the company's own city
        // object is not changed. The same object is returned either way.
        TaxiCompany group = GarlaVexManager.getInstance().findSelectedGroup();
        if (group == null || group.getCities() == null)
            return foundItem;
        for (City i : group.getCities()) {
            if (i == null)
                continue;
            if (i.equals(foundItem)) {
                foundItem.setId(i.getId());
                foundItem.setSelected(true);
                break;
            }
        }
        return foundItem;
    }

    public List<City> getSelectableItems(boolean distinct) {
        List<City> items = new ArrayList<>();
        // The first flagged city is read before the loop. Every available city that is added then
        // gets its flag from id equality with that city. Unavailable cities are skipped and keep
        // their flags. With distinct true, cities equal to one already added are also skipped and
        // keep theirs.
        City selected = findFirstSelectedItem();
        if (groupInfo != null && groupInfo.getCompanies() != null) {
            for (TaxiCompany g : groupInfo.getCompanies()) {
                if (g == null || g.getCities() == null)
                    continue;
                for (City i : g.getCities()) {
                    if (i == null)
                        continue;
                    if (!i.isAvailable() || (distinct && items.contains(i)))
                        continue;
                    i.setSelected((selected != null && selected.getId() == i.getId()));
                    items.add(i);
                }
            }
        }
        return items;
    }

    public List<TaxiCompany> getGroups() {
        // Keeps the order of first occurrence and drops nulls and companies equal to an earlier
        // one.
        List<TaxiCompany> result = new ArrayList<>();
        if (groupInfo != null && groupInfo.getCompanies() != null) {
            for (TaxiCompany grp : groupInfo.getCompanies()) {
                if (grp == null || result.contains(grp))
                    continue;
                result.add(grp);
            }
        }
        return result;
    }

    public List<City> getItemsByGroupName(String groupName) {
        // A company with a matching name but null cities is skipped and the search continues. Null
        // is returned when no company matches.
        if (groupInfo != null && groupInfo.getCompanies() != null) {
            for (TaxiCompany g : groupInfo.getCompanies()) {
                if (g == null || g.getCities() == null)
                    continue;
                if (g.getName().equals(groupName))
                    return g.getCities();
            }
        }
        return null;
    }

    public City findFirstSelectedItem() {
        // The search follows companies, then cities, and does not check availability, so an
        // unavailable flagged city can be returned.
        if (groupInfo != null && groupInfo.getCompanies() != null) {
            for (TaxiCompany g : groupInfo.getCompanies()) {
                if (g == null || g.getCities() == null)
                    continue;
                for (City i : g.getCities()) {
                    if (i == null)
                        continue;
                    if (i.isSelected())
                        return i;
                }
            }
        }
        return null;
    }

    public City findSelectedItemInSelectedGroup() {
        // Inherits findSelectedGroup's fallback and its unflagging of later companies.
        TaxiCompany selectedGroup = getInstance().findSelectedGroup();
        if (selectedGroup == null || selectedGroup.getCities() == null)
            return null;
        for (City i : selectedGroup.getCities()) {
            if (i == null)
                continue;
            if (i.isSelected())
                return i;
        }
        return null;
    }

    public TaxiCompany findSelectedGroup() {
        // After the first flagged company, every later non-null company is unflagged, so at most
        // one flag remains. With none flagged, the first list entry is returned without being
        // flagged, and that entry can be null. Example: [A*, B*, C] returns A and clears B.
        TaxiCompany result = null;
        boolean unique = false;
        if (groupInfo != null && groupInfo.getCompanies() != null) {
            for (TaxiCompany grp : groupInfo.getCompanies()) {
                if (unique && grp != null)
                    grp.setSelected(false);
                else if (grp != null && grp.isSelected()) {
                    result = grp;
                    unique = true;
                }
            }
        }
        if (result == null) {
            if (groupInfo != null && groupInfo.getCompanies() != null && !groupInfo.getCompanies().isEmpty())
                result = groupInfo.getCompanies().get(0);
        }
        return result;
    }

    public String getSelectedGroupName() {
        // The second call returns the same company, because the first call left at most one
        // company flagged.
        return findSelectedGroup() != null ? findSelectedGroup().getName() : null;
    }

    TaxiCompany findGroupByName(String groupName) {
        if (groupInfo != null && groupInfo.getCompanies() != null) {
            for (TaxiCompany grp : groupInfo.getCompanies()) {
                if (grp == null)
                    continue;
                if (grp.getName().equals(groupName))
                    return grp;
            }
        }
        return null;
    }

    public PublishSubject<TaxiCompany> getSelectionSubject() {
        return selectionSubject;
    }

    public String getGroupValueByName(String name) {
        // Returns the first matching company's title, or an empty string rather than null when no
        // company matches.
        if (groupInfo != null && groupInfo.getCompanies() != null) {
            for (TaxiCompany grp : groupInfo.getCompanies()) {
                if (grp == null)
                    continue;
                if (grp.getName().equals(name))
                    return grp.getTitle();
            }
        }
        return "";
    }

    public GarlaVexInfo getGroupInfo() {
        return groupInfo;
    }

    public List<TaxiCompany> getGroupsContaining(City foundItem) {
        // Delegates the match to GroupFilter over the distinct company list, unlike
        // getGroupsWithItem, which tests equality and availability itself.
        return GroupFilter.filterByCity(foundItem, getGroups());
    }

    /**
     * Отдает все группы содержащие выбранный город, игнорируя статус выбора городов в группах.
     * <p>
     * Может отдать больше одной группы, даже если в каждой группе указан только один город.
     */
    public List<TaxiCompany> getGroupsWithItem(City selectedCity) {
        // A null city gives an empty list. A company counts only where an equal city is available,
        // and each company is added once.
        List<TaxiCompany> items = new ArrayList<>();
        if (selectedCity != null) {
            if (groupInfo != null && groupInfo.getCompanies() != null) {
                for (TaxiCompany group : groupInfo.getCompanies()) {
                    if (group == null || group.getCities() == null)
                        continue;
                    for (City i : group.getCities()) {
                        if (i != null && i.equals(selectedCity) && i.isAvailable())
                            if (!items.contains(group))
                                items.add(group);
                    }
                }
            }
        }
        return items;
    }

    public static class GroupException extends IOException {
    }
}
