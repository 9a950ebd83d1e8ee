package services;

import java.util.ArrayList;
import java.util.List;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * Carries the services (requirements) the rider chose over to a newly chosen crew type, and keeps
 * what was carried since the last reset.
 */
public class CrewTypeServicesManager {

    private static CrewTypeServicesManager instance;

    private final List<Requirement> transferred = new ArrayList<>();

    public static CrewTypeServicesManager getInstance() {
        if (instance == null) {
            instance = new CrewTypeServicesManager();
        }
        return instance;
    }

    public void reset() {
        transferred.clear();
    }

    /** Only the services the new crew type also offers are carried. */
    public void transferServices(CrewType from, CrewType to) {
        transferred.addAll(RequirementsManager.getInstance().switchRequirements(from, to));
    }
}
