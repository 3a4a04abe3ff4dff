package uk.co.dalronex.amstracking;

import java.util.Calendar;
import java.util.Date;

/**
 * The .NET date calls that the web service requests were written with.
 */
public class DotNetToJavaDateHelper {

	/**
	 * As .NET's DatePart: the field of the date in local time, with months counted from 1.
	 */
	public static int datePart(int calendarField, Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if (calendarField == Calendar.MONTH)
			return cal.get(Calendar.MONTH) + 1;
		return cal.get(calendarField);
	}

	/**
	 * The value padded with zeros on the left to the width, for example (7, 2) gives "07".
	 */
	public static String addLeadingZeros(int value, int width) {
		String result = String.valueOf(value);
		while (result.length() < width)
			result = "0" + result;
		return result;
	}
}
