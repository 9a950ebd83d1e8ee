package app.crew.selection;

import java.util.ArrayList;
import java.util.List;

import cache.CacheManager;

import crewgroups.CrewGroup;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ManagedCrewType;

public class CrewTypeUtils {

    private CrewTypeUtils() {
    }

    /**
     * The group with its null and disabled crew types left out; null when none remain or there
     * is no group.
     */
    public static CrewGroup filterCrewGroup(CrewGroup crewGroup) {
        if (crewGroup == null || crewGroup.getCrewTypes() == null) {
            return null;
        }
        List<CrewType> crewTypes = new ArrayList<>();
        for (CrewType crewType : crewGroup.getCrewTypes()) {
            if (crewType != null && !crewType.isDisabled()) {
                crewTypes.add(crewType);
            }
        }
        return crewTypes.isEmpty() ? null : new CrewGroup(crewTypes);
    }

    /**
     * The special-transport (bundle) crew type of the cached crew groups; the placeholder type
     * when there is none.
     */
    public static CrewType getSpecialCrewType() {
        CrewGroup crewGroup = CacheManager.getInstance().getCrewGroups();
        if (crewGroup != null && crewGroup.getCrewTypes() != null) {
            for (CrewType crewType : crewGroup.getCrewTypes()) {
                if (crewType != null && crewType.isSpecial()) {
                    return crewType;
                }
            }
        }
        return new ManagedCrewType();
    }
}
