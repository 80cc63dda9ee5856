// Stand-in of the Google Maps SDK (see com.google.android.gms.maps.SupportMapFragment).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * width() and color() are ignored; the SDK keeps both.
 */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();

    public PolylineOptions add(LatLng... latLngs) {
        points.addAll(Arrays.asList(latLngs));
        return this;
    }

    public PolylineOptions width(float width) { return this; }

    public PolylineOptions color(int color) { return this; }

    public List<LatLng> getPoints() { return points; }
}
