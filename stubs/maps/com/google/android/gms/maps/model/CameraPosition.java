// Stand-in of the Google Maps SDK (see com.google.android.gms.maps.SupportMapFragment).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
