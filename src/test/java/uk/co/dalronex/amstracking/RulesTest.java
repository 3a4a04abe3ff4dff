/*
 * Tests the app's rules on their own where they can: the status label built from speed and
 * heading, how depots and assets fill the list and which row a tap selects, the immobiliser item
 * in an asset's popup, what a repeated session request does to the stored lists and listeners, and
 * the time window a trail request asks for. The list and popup tests go through a real
 * ANViewAssetList, while the label and trail tests use PCAsset and WSTrail directly.
 */
package uk.co.dalronex.amstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends AppTestSupport {

	/**
	 * Builds an asset with only status, heading and speed set and returns its StatusLabel.
	 */
	private static String label(String status, int heading, double speed) {
		PCAsset a = new PCAsset();
		a.setStatus(status);
		a.setHeading(heading);
		a.setSpeed(speed);
		return a.StatusLabel();
	}

	@Test
	public void statusLabelNamesTheSectorAboveFiveMph() {
		// Sectors are 45 degrees wide and centred on the compass points: 22 is still North and 23
		// is North East, 247 is South West and 248 is West, 337 is North West and 338 is North
		// again.
		assertEquals("Heading North at 30.0 mph", label("Moving ", 22, 30));
		assertEquals("Heading North East at 30.0 mph", label("Moving ", 23, 30));
		assertEquals("Heading South West at 30.0 mph", label("Moving ", 247, 30));
		assertEquals("Heading West at 30.0 mph", label("Moving ", 248, 30));
		assertEquals("Heading North West at 30.0 mph", label("Moving ", 337, 30));
		assertEquals("Heading North at 30.0 mph", label("Moving ", 338, 30));
		// With the status "Moving " (trailing space), exactly 5 mph reads Stationary and 5.5 names
		// the heading. "Moving" without the space and "Parked" come back unchanged.
		assertEquals("Stationary", label("Moving ", 90, 5));
		assertEquals("Heading East at 5.5 mph", label("Moving ", 90, 5.5));
		assertEquals("Moving", label("Moving", 90, 30));
		assertEquals("Parked", label("Parked", 90, 30));
	}

	private static PCDepot depot(int id, String name) {
		PCDepot d = new PCDepot();
		d.setDepotID(id);
		d.setDepotName(name);
		return d;
	}

	private static PCAsset asset(int id, int depot, String reg) {
		PCAsset a = new PCAsset();
		a.setAssetID(id);
		a.setDepotID(depot);
		a.setAssetReg(reg);
		return a;
	}

	@Test
	public void listRowsAndTapsNumberDepotsAndTheirAssetsAlike() {
		PCSession session = PCSession.GetSession();
		session.getDepots().add(depot(1, "A"));
		// A null entry takes no row and does not shift the headers after it.
		session.getDepots().add(null);
		session.getDepots().add(depot(2, "B"));
		session.getAssets().add(asset(11, 2, "Z1"));
		session.getAssets().add(asset(12, 1, "X1"));
		session.getAssets().add(asset(13, 1, "X2"));
		ANViewAssetList list = Robolectric.buildActivity(ANViewAssetList.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.lstAssets);

		// Each depot header is followed by that depot's assets, so depot 2's Z1 comes last even
		// though it was added first.
		String[] expected = { "A ()", "X1", "X2", "B ()", "Z1" };
		for (int position = 0; position < expected.length; position++) {
			View row = rows.getAdapter().getView(position, null, rows);
			// Header rows are plain TextViews; asset rows are layouts whose label is
			// lblAssetIdentification.
			TextView label = (TextView) (row instanceof TextView ? row : row.findViewById(R.id.lblAssetIdentification));
			assertEquals(expected[position], label.getText().toString());
		}
		// Position 3 is the B header, and tapping it must open no popup.
		rows.performItemClick(null, 3, 3);
		assertNull("a depot row opens no popup", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		// Positions 2 and 4 are X2 and Z1, so the selected asset ids are 13 and 11.
		tapRow(list, 2);
		assertEquals(13, list.getAsset_Selected());
		tapRow(list, 4);
		assertEquals(11, list.getAsset_Selected());
	}

	@Test
	public void popupImmobiliserItemFollowsTheStateAndTheOption() {
		ANViewAssetList list = signedInAssetList();
		// Waiting for asset 101 to read Off ensures that the first update has arrived before the
		// popups below are built.
		waitFor("the first update", () -> "Off".equals(PCSession.GetSession().AssetWithID(101).getImmobStringStatus()));
		PCAsset a = PCSession.GetSession().AssetWithID(101);
		String[] titles = { "Turning Off", "Turning On", "Immob Off", "Immob On" };
		// Immobiliser states 0 to 3 give Turning Off, Turning On, Immob Off and Immob On as the
		// third popup item, and only states 2 and 3 leave it enabled.
		for (int state = 0; state < titles.length; state++) {
			a.setImmobStatus(state);
			LinearLayout popup = tapRow(list, 1);
			assertEquals(titles[state], item(popup, 2));
			assertEquals(state >= 2, popup.getChildAt(2).isEnabled());
		}
		// Without the IMMOBILIZE option the item stays "Immob Off" and cannot be tapped.
		a.setHasImmobilization(false);
		LinearLayout popup = tapRow(list, 1);
		assertEquals("Immob Off", item(popup, 2));
		assertFalse(popup.getChildAt(2).isEnabled());
		// Tapping the disabled item must send no HandleImmobolise call.
		popup.getChildAt(2).performClick();
		assertEquals(0, calls("HandleImmobolise"));
	}

	@Test
	public void aRepeatedRequestReplacesTheListAndTheListener() {
		signedInAssetList();
		PCSession session = PCSession.GetSession();
		List<WSAsset> assets = new ArrayList<>();
		session.AssetList(assets::add, this);
		waitFor("the second asset list", () -> !assets.isEmpty());
		// A second AssetList still leaves five assets, so the new list replaces the old one
		// instead of being appended to it.
		assertEquals(5, session.getAssets().size());

		List<WSDrivers> first = new ArrayList<>();
		List<WSDrivers> second = new ArrayList<>();
		session.DriverListUpdate(first::add, this);
		waitFor("the first driver list", () -> !first.isEmpty());
		session.DriverListUpdate(second::add, this);
		waitFor("the second driver list", () -> !second.isEmpty());
		// The first listener hears only its own reply, not the second request's, and the session
		// holds three drivers after both requests.
		assertEquals(1, first.size());
		assertEquals(3, session.getDrivers().size());
	}

	@Test
	public void trailAsksForTheHourBeforeItsStart() {
		Calendar start = Calendar.getInstance();
		start.set(2026, Calendar.JANUARY, 5, 10, 20, 30);
		new WSTrail(101, start.getTime()).Main();
		// This test signs nobody in, so the trail request must be the first call the server
		// records.
		Map<String, String> request = server.received.get(0);
		assertEquals("Get_Asset_Trail", request.get("_call"));
		// Worked example: a start of 10:20:30 asks for 09:20:30 to 10:20:30, the hour that ends at
		// the given time, in yyyy-MM-dd HH:mm:ss form.
		assertEquals("2026-01-05 09:20:30", request.get("Date_Start"));
		assertEquals("2026-01-05 10:20:30", request.get("Date_End"));
	}
}
