/*
 * Stand-in for the Crashlytics kit, which cannot be had here (see README). It reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
