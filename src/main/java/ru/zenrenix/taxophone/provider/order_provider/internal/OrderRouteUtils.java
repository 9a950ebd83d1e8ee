/*
 * Adjusts order timing and route data for the crew animation. clampStartTime pulls a start time
 * that is more than a minute old forward to one minute ago. distributeTravelTime rescales the
 * durations in a queue of animated positions so that their sum follows a distance figure.
 * mergeRouteInto appends one order's route points to another crew's queue, then retimes the result
 * with a fixed 10000 and the request time that OrderStateFetcher stores in OrderManager.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import java.util.Date;
import java.util.List;
import java.util.Queue;

import settings.AppSettings;

import crewdata.AnimatedPosition;
import crews.Crew;
import mapdata.Route;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

import app.order.OrderManager;

import utils.DateUtils;

import dates.DateFormatter;

/** Утилиты для работы с маршрутом заказа и временными расчётами */
public class OrderRouteUtils {

    /** Возвращает скорректированную дату старта */
    public static String clampStartTime(String startTime) {
        Date parsed = DateUtils.parseDate(startTime);
        Date normalized = DateFormatter.getInstance().normalize(parsed);
        Date now = new Date();

        // Example: a start normalised to five minutes ago is 300000 ms old, which is above the
        // 60000 ms limit, so the result becomes now minus one minute. A start 30 s ago is returned
        // as the original string.
        if (now.getTime() - normalized.getTime() > 60000L) {
            Date clamped = new Date();
            clamped.setTime(now.getTime() - 60000L);
            return DateUtils.formatDate(clamped);
        }

        return startTime;
    }

    /** Единая логика расчета времени на прохождение участков */
    public static void distributeTravelTime(
            Queue<AnimatedPosition> positions, float distanceInMeters, long timeInSec
    ) {
        if (positions == null) {
            return;
        }

        long totalDuration = 0;
        for (AnimatedPosition position : positions) {
            if (position != null) {
                totalDuration += position.getDuration();
            }
        }

        // Once there are more than two points, timeInSec is split over the gaps between them. With
        // 12 and 4 positions, each position gets 4 added, while 1 or 2 positions each receive the
        // whole 12.
        long adjustment = timeInSec / (positions.size() > 2 ? positions.size() - 1 : 1);

        // Durations are scaled up when their sum is below the distance: a total of 5000 against
        // 10000 gives coefficient 2, so 1000 becomes 2000 before the addition. They are scaled
        // down when the sum exceeds about 1.4 times the distance and there are more than two
        // positions. A zero sum, or a sum in between, leaves every duration untouched.
        if (totalDuration > 0 && totalDuration < distanceInMeters) {
            float coefficient = distanceInMeters / totalDuration;
            for (AnimatedPosition position : positions) {
                position.setDuration((long) (position.getDuration() * coefficient));
                position.setDuration(position.getDuration() + adjustment);
            }
        } else if (totalDuration > 0 && totalDuration > distanceInMeters * 1.399999976158142 && positions.size() > 2) {
            float coefficient = distanceInMeters / totalDuration;
            for (AnimatedPosition position : positions) {
                position.setDuration((long) (position.getDuration() * coefficient));
                position.setDuration(position.getDuration() + adjustment);
            }
        }
    }

    /**
     * Does nothing unless both orders and both crews exist and report available. Route points that
     * contains does not find in the extra crew's queue are offered in route order, so repeated
     * merges add no duplicates.
     */
    public static void mergeRouteInto(
            Order extra,
            Order source
    ) {
        if (extra == null || source == null) {
            return;
        }

        Crew extraCrew = extra.getCrew();
        if (extraCrew == null || !extraCrew.isAvailable()) {
            return;
        }

        Crew sourceCrew = source.getCrew();
        if (sourceCrew == null || !sourceCrew.isAvailable()) {
            return;
        }

        Route sourceRoute = source.getRoute();
        Queue<AnimatedPosition> extraPositions = extraCrew.getPositions();

        if (sourceRoute != null) {
            List<AnimatedPosition> positions = sourceRoute.getPositions();
            if (positions != null) {
                for (AnimatedPosition position : positions) {
                    if (!extraPositions.contains(position)) {
                        extraPositions.offer(position);
                    }
                }

                if (!positions.isEmpty()) {
                    AnimatedPosition lastPosition = positions.get(positions.size() - 1);

                    if (lastPosition != null) {
                        // A zero latitude or longitude is treated as an unset point, and the
                        // source crew keeps its previous coordinates.
                        if (lastPosition.getLatitude() != 0 && lastPosition.getLongitude() != 0) {
                            sourceCrew.setLatitude(lastPosition.getLatitude());
                            sourceCrew.setLongitude(lastPosition.getLongitude());
                        }
                    }
                }
            }
        }

        // These steps run even when the source order has no route, so the existing queue is still
        // saved, retimed and handed to the source crew.
        AppSettings.getInstance().saveRoute(extraPositions);
        distributeTravelTime(extraPositions, 10000, OrderManager.getInstance().getOrderCreationTime());
        sourceCrew.setPositions(extraPositions);
    }
}
