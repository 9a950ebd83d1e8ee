package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.Comparator;

/**
 * Orders bundles by start time, earliest first. Start times are ISO strings, so they compare as
 * text; a bundle without one goes last.
 */
public class BundleComparator implements Comparator<SybeRa> {

    @Override
    public int compare(SybeRa first, SybeRa second) {
        String firstTime = first.getStartTime();
        String secondTime = second.getStartTime();
        if (firstTime == null) {
            return secondTime == null ? 0 : 1;
        }
        if (secondTime == null) {
            return -1;
        }
        return firstTime.compareTo(secondTime);
    }
}
