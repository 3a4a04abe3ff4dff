/*
 * Permission names kept as string constants so code can refer to them by field.
 */
package uk.co.dalronex.amstracking;

public final class Manifest
{
	public static final class permission
	{
		public static final String MAPS_RECEIVE = "uk.co.dalronex.AMSTracking.permission.MAPS_RECEIVE";
		public static final String C2D_MESSAGE = "uk.co.dalronex.amstracking.gcm.permission.C2D_MESSAGE";
	}
}
