/*
 * Asks PCSession for the driver list after a fleet sign-in and checks both the listener's reply
 * and the drivers left in the session.
 */
package uk.co.dalronex.amstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DriverListTest extends AppTestSupport {

	@Test
	public void driverListKeepsContactsOfTypeOneAndTellsTheListener() {
		signedInAssetList();
		List<WSDrivers> heard = new ArrayList<>();
		PCSession.GetSession().DriverListUpdate(heard::add, this);
		waitFor("the driver list", () -> !heard.isEmpty());
		assertTrue(heard.get(0).getResult());
		// The order of the session's drivers is checked too, not only their names.
		List<String> names = new ArrayList<>();
		for (Object d : PCSession.GetSession().getDrivers())
			names.add(((PCDriver) d).Fullname());
		assertEquals(List.of("John Smith", "Jane Doe", "Sam Lee"), names);
	}
}
