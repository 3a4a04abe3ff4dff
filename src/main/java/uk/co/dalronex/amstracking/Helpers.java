package uk.co.dalronex.amstracking;

/**
 * Small calculations used by the web service classes.
 */
public class Helpers {

	/**
	 * Great-circle distance between two points given in degrees: 'M' in miles, 'K' in kilometres,
	 * 'N' in nautical miles.
	 */
	public static double distanceBetween(double lat1, double lon1, double lat2, double lon2, char unit) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double angle = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		switch (unit) {
		case 'K':
			return angle * 6371.0;
		case 'N':
			return angle * 3440.1;
		default:
			return angle * 3958.8;
		}
	}
}
