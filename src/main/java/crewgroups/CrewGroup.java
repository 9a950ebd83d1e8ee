package crewgroups;

import androidx.annotation.Keep;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The crew types a company offers, as the crew groups request returns them.
 */
@Keep
public class CrewGroup {

    private List<CrewType> crewTypes;

    public CrewGroup(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
    }

    public List<CrewType> getCrewTypes() {
        return crewTypes;
    }
}
