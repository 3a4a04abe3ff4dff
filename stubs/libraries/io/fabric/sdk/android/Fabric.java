/*
 * Stand-in for Fabric's start-up call, which cannot be had here (see README). It starts no kit
 * and sends nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
