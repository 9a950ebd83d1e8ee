package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import geo.MapPoint;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The server's preliminary calculation for an order: the route and, per crew type, the cost.
 */
@Keep
public class OrderPreliminaryInfo {

    /** How the tariff in force compares with the usual one. */
    public enum TariffKind {
        NORMAL,
        INCREASED,
        REDUCED
    }

    /** Empty when the server drew no route (one address or none). */
    private MapPoint[] routePoints = new MapPoint[0];
    private List<Cost> costs;

    public MapPoint[] getRoutePoints() {
        return routePoints;
    }

    public void setRoutePoints(MapPoint[] routePoints) {
        this.routePoints = routePoints;
    }

    /** The cost for the crew type; a zero cost when there is none for it. */
    public Cost getCostFor(CrewType crewType) {
        if (costs != null && crewType != null) {
            for (Cost cost : costs) {
                if (cost != null && crewType.getId() != null && cost.crewTypeId == crewType.getId()) {
                    return cost;
                }
            }
        }
        return new Cost();
    }

    public Cost getCost(CrewType crewType) {
        return getCostFor(crewType);
    }

    public Cost getCostForCrewType(CrewType crewType) {
        return getCostFor(crewType);
    }

    public Cost getInfoForCrewType(CrewType crewType) {
        return getCostFor(crewType);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OrderPreliminaryInfo)) {
            return false;
        }
        OrderPreliminaryInfo other = (OrderPreliminaryInfo) o;
        return Arrays.equals(routePoints, other.routePoints) && Objects.equals(costs, other.costs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(routePoints), costs);
    }

    /**
     * The preliminary cost of one crew type, with the time a car of that type needs to reach the
     * departure.
     */
    @Keep
    public static class Cost {
        private int crewTypeId;
        private double cost;
        private TariffKind tariffKind = TariffKind.NORMAL;
        private String tariffComment;
        private String estimatedSourceTime;

        public double getCost() {
            return cost;
        }

        public TariffKind getTariffKind() {
            return tariffKind;
        }

        public String getTariffComment() {
            return tariffComment;
        }

        public String getEstimatedSourceTime() {
            return estimatedSourceTime;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Cost)) {
                return false;
            }
            Cost other = (Cost) o;
            return crewTypeId == other.crewTypeId && cost == other.cost && tariffKind == other.tariffKind
                    && TextUtils.equals(tariffComment, other.tariffComment)
                    && TextUtils.equals(estimatedSourceTime, other.estimatedSourceTime);
        }

        @Override
        public int hashCode() {
            return Objects.hash(crewTypeId, cost, tariffKind);
        }
    }
}
