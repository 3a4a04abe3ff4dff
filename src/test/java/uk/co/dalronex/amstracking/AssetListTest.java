/*
 * Tests the asset list screen against the TrackingServer that AppTestSupport starts: the rows
 * built from depots and assets, the row popup with its map, call and immobiliser items, the
 * thirty-second poll, and logging out by button and by menu. Replies are waited for with waitFor,
 * and poll intervals pass by advancing the main looper's clock, not by sleeping.
 */
package uk.co.dalronex.amstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AssetListTest extends AppTestSupport {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsDepotsWithTheirAssetsAndUpdatesEveryThirtySeconds() {
		// The default zone is saved so the finally block can restore it even when waitFor fails;
		// in Tokyo, nine hours from UTC, reading the server's UTC time as local time would miss
		// the one-minute check below by hours.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		ANViewAssetList list = signedInAssetList();
		try {
			// Both parts are needed: the call count can reach one before the reply has set the
			// speed of asset 101 in the session.
			waitFor("the first update", () -> calls("Get_AssetsV6") == 1 && PCSession.GetSession().AssetWithID(101).getSpeed() == 32);
		} finally {
			TimeZone.setDefault(zone);
		}
		// The server's UTC time is read as UTC whatever the device's zone.
		assertTrue(Math.abs(PCSession.GetSession().AssetWithID(101).getUtcDate().getTime() - System.currentTimeMillis()) < 60000);
		ListView rows = (ListView) list.findViewById(R.id.lstAssets);
		ListAdapter adapter = rows.getAdapter();
		// The five assets of the fleet account plus the depot headers at rows 0 and 3.
		assertEquals(7, adapter.getCount());
		assertEquals("North Yard (Leeds)", text(adapter.getView(0, null, rows), R.id.txtDepotName));
		View moving = adapter.getView(1, null, rows);
		// The status and location fields join their two lines with the platform line separator, so
		// the expected text is built with it.
		String nl = System.getProperty("line.separator");
		assertEquals("YX14 ABC", text(moving, R.id.lblAssetIdentification));
		assertEquals("Heading East at 32.0 mph" + nl + "32.0mph", text(moving, R.id.lblStatus));
		assertEquals(Color.rgb(68, 171, 30), ((TextView) moving.findViewById(R.id.lblStatus)).getCurrentTextColor());
		assertEquals("A64 York Road" + nl + "Leeds LS9 8AA", text(moving, R.id.lblLocation));
		assertTrue(text(moving, R.id.lblTimestamp).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("South Yard (Sheffield)", text(adapter.getView(3, null, rows), R.id.txtDepotName));
		assertEquals(Color.rgb(254, 50, 39), ((TextView) adapter.getView(5, null, rows).findViewById(R.id.lblStatus)).getCurrentTextColor());

		// The next poll is scheduled on the main looper, so moving its clock thirty seconds sends
		// it; a second Get_AssetsV6 call shows that polling repeats.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor("the second update", () -> calls("Get_AssetsV6") == 2);
	}

	@Test
	public void signingInWithoutAssetsReturnsToSignIn() {
		// The empty account signs in but has no assets, so by the end of its setup the list screen
		// starts the login screen again.
		ANViewLogin login = Robolectric.buildActivity(ANViewLogin.class).setup().get();
		signIn(login, "empty", "empty2014");
		ANViewAssetList list = Robolectric.buildActivity(ANViewAssetList.class, nextStarted(login)).setup().get();
		assertEquals(ANViewLogin.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void assetPopupOffersMapCallAndImmobiliser() {
		ANViewAssetList list = signedInAssetList();
		// The popup's texts come from the session when the row is tapped, so the test waits for
		// asset 102's status 3 first; Call Driver stays as a disabled item, keeping the
		// immobiliser at item 2.
		waitFor("the first update", () -> PCSession.GetSession().AssetWithID(102).getImmobStatus() == 3);
		LinearLayout popup = tapRow(list, 2);
		assertEquals(3, popup.getChildCount());
		assertEquals("View on Map", item(popup, 0));
		assertEquals("Call Driver", item(popup, 1));
		assertFalse("no phone for YX15 DEF", popup.getChildAt(1).isEnabled());
		assertEquals("Immob On", item(popup, 2));
		assertTrue(popup.getChildAt(2).isEnabled());
	}

	@Test
	public void immobiliseShowsTurningOnThenTheServersState() {
		ANViewAssetList list = signedInAssetList();
		waitFor("the first update", () -> "Off".equals(PCSession.GetSession().AssetWithID(101).getImmobStringStatus()));
		LinearLayout popup = tapRow(list, 1);
		assertEquals("Immob Off", item(popup, 2));
		popup.getChildAt(2).performClick();

		// Before the reply the row shows a pending Turning On state; the toast that follows
		// carries the state from the server's reply.
		assertEquals("Turning On", item(tapRow(list, 1), 2));
		waitFor("the toast", () -> "Immob Off".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> request = server.received.get(server.received.size() - 1);
		assertEquals("HandleImmobolise", request.get("_call"));
		assertEquals("101", request.get("AssetID"));
		assertEquals("1", request.get("Action"));

		// Thirty seconds on the clock bring the next poll, which reports status 3, so the item now
		// reads Immob On and a tap releases it with Action 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor("the next update", () -> PCSession.GetSession().AssetWithID(101).getImmobStatus() == 3);
		popup = tapRow(list, 1);
		assertEquals("Immob On", item(popup, 2));
		popup.getChildAt(2).performClick();
		assertEquals("Turning Off", item(tapRow(list, 1), 2));
		waitFor("the release", () -> "0".equals(server.received.get(server.received.size() - 1).get("Action")));
		// Sign-in's toast and one per request: listeners of the earlier immobilise are gone.
		waitFor("the toast", () -> ShadowToast.shownToastCount() >= 3);
		// A further second lets a late extra toast show before the exact count; a fourth would
		// mean the first request's listener answered the second reply too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(3, ShadowToast.shownToastCount());
	}

	@Test
	public void callDriverDialsTheDriversPhone() {
		ANViewAssetList list = signedInAssetList();
		waitFor("the first update", () -> !PCSession.GetSession().AssetWithID(101).getDriverPhone().isEmpty());
		tapRow(list, 1).getChildAt(1).performClick();
		Intent call = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel://07700900101", call.getDataString());
	}

	@Test
	public void logoutButtonForgetsTheSavedCredentialsAndStopsPolling() throws InterruptedException {
		ANViewLogin login = Robolectric.buildActivity(ANViewLogin.class).setup().get();
		signIn(login, "fleet", "fleet2014");
		ActivityController<ANViewAssetList> controller = Robolectric.buildActivity(ANViewAssetList.class, nextStarted(login)).setup();
		ANViewAssetList list = controller.get();
		waitFor("the first update", () -> PCSession.GetSession().AssetWithID(101).getSpeed() == 32);
		list.findViewById(R.id.btnLogout).performClick();
		assertEquals(ANViewLogin.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(context.getSharedPreferences("AMSTracking", Context.MODE_PRIVATE).getAll().isEmpty());

		// After the screen is destroyed, ten steps of 31 seconds, 310 seconds in all, would fire
		// ten polls if the timer survived; the short sleeps let any such request reach the server
		// before the count, which must stay at the first call.
		controller.pause().stop().destroy();
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
			Thread.sleep(20);
		}
		assertEquals(1, calls("Get_AssetsV6"));
	}

	@Test
	public void menuLogOutEndsTheSessionAndSigningInAgainListsEachAssetOnce() {
		ANViewAssetList list = signedInAssetList();
		// The menu item ends the session but keeps the saved credentials.
		assertEquals(ANViewLogin.class.getName(), logOut(list));
		assertFalse(PCSession.GetSession().IsLoggedIn());

		// The saved credentials sign in again by themselves.
		ANViewLogin again = Robolectric.buildActivity(ANViewLogin.class).setup().get();
		nextStarted(again);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Five assets, not ten: the second sign-in's reply replaces the session's assets rather
		// than adding to them, and the two Get_AssetsList calls are one per sign-in.
		assertEquals(5, PCSession.GetSession().getAssets().size());
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals(2, calls("Get_AssetsList"));
	}
}
