// Stand-in of the Google Maps SDK (renderer not rebuilt): see SupportMapFragment.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
