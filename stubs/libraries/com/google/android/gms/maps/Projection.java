/*
 * Stand-in for the Maps SDK's Projection (see README): the app only asks for one to see that
 * the map is there.
 */
package com.google.android.gms.maps;

public class Projection {
}
