// Stand-in of the Google Maps SDK (see SupportMapFragment): keeps the map's settings and what is drawn on it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Nothing is rendered: this stub only records settings and shapes, kept in public lists that the
 * real GoogleMap does not expose.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private int mapType = MAP_TYPE_NORMAL;
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled = false;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0));

    /** What is drawn now: each shape leaves its list when removed. */
    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public final List<GroundOverlay> groundOverlays = new ArrayList<>();

    public int getMapType() { return mapType; }

    public void setMapType(int type) { mapType = type; }

    public boolean isIndoorEnabled() { return indoorEnabled; }

    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public CameraPosition getCameraPosition() { return cameraPosition; }

    /** Stands for the user panning the map so that its centre is at target. */
    public void setCameraTarget(LatLng target) { cameraPosition = new CameraPosition(target); }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        // Only the points are kept from the options, and addGroundOverlay keeps only the bounds,
        // dropping the other options the real map applies.
        Polyline polyline = new Polyline(polylines, options.getPoints());
        polylines.add(polyline);
        return polyline;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(groundOverlays, options.getBounds());
        groundOverlays.add(overlay);
        return overlay;
    }
}
