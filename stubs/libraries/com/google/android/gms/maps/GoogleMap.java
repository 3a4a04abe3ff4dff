/*
 * Stand-in for the Maps SDK's GoogleMap (see README). Nothing is drawn: it keeps the markers
 * added to it until clear(), and the last camera update.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraUpdate camera;

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public final void clear() {
        markers.clear();
    }

    public final void animateCamera(CameraUpdate update) {
        camera = update;
    }

    public final Projection getProjection() {
        return new Projection();
    }

    /** The markers on the map now. */
    public final List<Marker> getMarkers() {
        return markers;
    }

    /** The last camera update, or null before the first. */
    public final CameraUpdate getCamera() {
        return camera;
    }
}
