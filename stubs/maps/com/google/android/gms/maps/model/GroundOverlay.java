// Stand-in of the Google Maps SDK (see com.google.android.gms.maps.SupportMapFragment).
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * remove() drops it from its map's list.
 */
public final class GroundOverlay {
    private final List<GroundOverlay> map;
    public final LatLngBounds bounds;

    public GroundOverlay(List<GroundOverlay> map, LatLngBounds bounds) {
        this.map = map;
        this.bounds = bounds;
    }

    public void remove() { map.remove(this); }
}
