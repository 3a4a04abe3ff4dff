/*
 * Stand-in for the Maps SDK's initializer (see README): the stand-in map needs nothing set up.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;

public class MapsInitializer {
    public static int initialize(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }
}
