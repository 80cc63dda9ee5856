// Stand-in of the Google Maps SDK (see com.google.android.gms.maps.SupportMapFragment).
package com.google.android.gms.maps.model;

/**
 * anchor() is ignored; the SDK keeps it.
 */
public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions anchor(float u, float v) { return this; }

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }
}
