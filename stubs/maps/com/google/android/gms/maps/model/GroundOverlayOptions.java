// Stand-in of the Google Maps SDK (see com.google.android.gms.maps.SupportMapFragment).
package com.google.android.gms.maps.model;

/**
 * Stores bounds only; SDK also stores images.
 */
public final class GroundOverlayOptions {
    private LatLngBounds bounds;

    public GroundOverlayOptions image(BitmapDescriptor image) { return this; }

    public GroundOverlayOptions positionFromBounds(LatLngBounds latLngBounds) {
        bounds = latLngBounds;
        return this;
    }

    public LatLngBounds getBounds() { return bounds; }
}
