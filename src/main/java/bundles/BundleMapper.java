package bundles;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRaState;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRa;

/**
 * Keeps the client's bundles and their items together as loads come in. Merges return a new map
 * and leave the given one as it was.
 */
public class BundleMapper {

    /**
     * The loaded bundles, each with the items already known for it; bundles no longer loaded
     * are dropped.
     */
    public static ConcurrentHashMap<SybeRa, List<BundleItem>> mergeBundles(List<SybeRa> bundles,
            ConcurrentHashMap<SybeRa, List<BundleItem>> current) {
        ConcurrentHashMap<SybeRa, List<BundleItem>> merged = new ConcurrentHashMap<>();
        if (bundles != null) {
            for (SybeRa bundle : bundles) {
                if (bundle == null) {
                    continue;
                }
                List<BundleItem> items = current != null ? current.get(bundle) : null;
                merged.put(bundle, items != null ? items : new ArrayList<>());
            }
        }
        return merged;
    }

    /**
     * The map with the loaded items set for the bundle of the given id; unchanged when the bundle
     * is not in it.
     */
    public static ConcurrentHashMap<SybeRa, List<BundleItem>> mergeItems(List<BundleItem> items,
            ConcurrentHashMap<SybeRa, List<BundleItem>> current, long bundleId) {
        ConcurrentHashMap<SybeRa, List<BundleItem>> merged = new ConcurrentHashMap<>(current);
        SybeRa bundle = findBundle(bundleId, current);
        if (bundle != null && items != null) {
            merged.put(bundle, items);
        }
        return merged;
    }

    public static SybeRa findBundle(long bundleId, Map<SybeRa, List<BundleItem>> bundles) {
        for (SybeRa bundle : bundles.keySet()) {
            if (bundle.getId() == bundleId) {
                return bundle;
            }
        }
        return null;
    }

    /**
     * The bundle's item with the id of the current one; else its first item; null when the bundle
     * has none.
     */
    public static BundleItem findActiveItem(Map<SybeRa, List<BundleItem>> bundles, SybeRa bundle,
                                            BundleItem current) {
        List<BundleItem> items = bundle != null ? bundles.get(bundle) : null;
        if (items == null || items.isEmpty()) {
            return null;
        }
        if (current != null) {
            for (BundleItem item : items) {
                if (item != null && item.getId() == current.getId()) {
                    return item;
                }
            }
        }
        return items.get(0);
    }

    public static CrewType findCrewType(int crewTypeId) {
        return CrewTypeManager.getInstance().getCrewTypeById(crewTypeId);
    }

    /**
     * A bundle can be ordered once its state is known, a transport is chosen and the draft has a
     * departure.
     */
    public static boolean isSelectable(SybeRaState state, ActiveOrder draft, SpecialTransport transport) {
        return state != null && transport != null && draft != null && draft.getDepartureAddress() != null;
    }

    /**
     * Drops the items chosen for each transport.
     */
    public static void reset(List<SpecialTransport> transports) {
        if (transports == null) {
            return;
        }
        for (SpecialTransport transport : transports) {
            if (transport != null && transport.getItems() != null) {
                transport.getItems().clear();
            }
        }
    }
}
