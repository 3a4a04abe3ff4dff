/*
 * Stand-in for the Maps SDK's map options (see README). The stand-in map draws nothing, so the
 * options change nothing.
 */
package com.google.android.gms.maps;

public class GoogleMapOptions {
    public GoogleMapOptions mapType(int mapType) {
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        return this;
    }
}
