package crewtypes;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The crew type list of the selection strip, in its two modes: groups (super groups, packet groups
 * and single types) or plain crew types. The list and the choice are CrewTypeManager's.
 */
public class CrewTypesManager {

    private static CrewTypesManager instance;

    public static CrewTypesManager getInstance() {
        if (instance == null) {
            instance = new CrewTypesManager();
        }
        return instance;
    }

    public CrewType getSelectedCrewType() {
        return CrewTypeManager.getInstance().getSelectedCrewType();
    }

    public void setSelectedCrewType(CrewType crewType) {
        CrewTypeManager.getInstance().setSelectedCrewType(crewType);
    }

    /** Groups mode: the shown types that do not sit inside a super group or a packet group. */
    public List<CrewType> getCrewGroups() {
        List<CrewType> result = new ArrayList<>();
        for (CrewType crewType : CrewTypeManager.getInstance().getCrewTypes(false)) {
            if (!crewType.isGroupMember() && !crewType.isPacket()) {
                result.add(crewType);
            }
        }
        return result;
    }

    /**
     * Types mode: the shown types that are not group containers; super group members and packet
     * types only when asked for.
     */
    public List<CrewType> getCrewTypes(boolean withMembers, boolean withPackets) {
        List<CrewType> result = new ArrayList<>();
        for (CrewType crewType : CrewTypeManager.getInstance().getCrewTypes(false)) {
            if (crewType.isSuperGroup() || crewType.isPacketGroup()
                    || crewType.isGroupMember() && !withMembers
                    || crewType.isPacket() && !withPackets) {
                continue;
            }
            result.add(crewType);
        }
        return result;
    }

    /** The packet types of a packet group; never null. */
    public List<CrewType> findPacketCrewTypes(CrewType group) {
        List<CrewType> result = new ArrayList<>();
        for (CrewType crewType : CrewTypeManager.getInstance().getCrewTypes(false)) {
            if (crewType.isPacket() && group.getGroupName() != null
                    && group.getGroupName().equals(crewType.getPacketGroupName())) {
                result.add(crewType);
            }
        }
        return result;
    }

    /** The first type inside a super group or packet group; the group itself when it is empty. */
    public CrewType getGroupMainCrewType(CrewType group) {
        List<CrewType> members = group.isSuperGroup()
                ? CrewTypeManager.getInstance().getUsualGroups(group)
                : findPacketCrewTypes(group);
        return members.isEmpty() ? group : members.get(0);
    }
}
