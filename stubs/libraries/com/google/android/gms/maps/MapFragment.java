/*
 * Stand-in for the Maps SDK's MapFragment (see README). No map is drawn: the fragment holds a
 * GoogleMap stand-in that keeps the markers and camera the app gives it, and getMap() returns it
 * as soon as the fragment exists.
 */
package com.google.android.gms.maps;

import android.app.Fragment;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public static MapFragment newInstance(GoogleMapOptions options) {
        return new MapFragment();
    }

    public final GoogleMap getMap() {
        return map;
    }
}
