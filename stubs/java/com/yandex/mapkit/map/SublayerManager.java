// Stand-in for Yandex MapKit's SublayerManager (the SDK is not served by any registry): keeps the
// sublayer names in order.
package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

public class SublayerManager {
    private final List<String> layerIds = new ArrayList<>();

    public void appendSublayer(String layerId, SublayerFeatureType featureType) {
        layerIds.add(layerId);
    }
}
