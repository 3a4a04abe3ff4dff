/*
 * Drives the all-assets map screen and the single-asset map screen under Robolectric, and reads
 * their state from the GoogleMap held by the fragment tagged "map": its markers, their visibility
 * and the last camera update. openAllMap is the shared way in. It signs in, waits for asset 104 to
 * get a position, taps the list's map button, builds the screen from the intent that was started,
 * then waits for four markers. All screens share the session from PCSession.GetSession(), so
 * log-outs and search results are checked through it, and the tests wait on the asynchronous
 * replies before asserting.
 */
package uk.co.dalronex.amstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MapTest extends AppTestSupport {

	/**
	 * Finds the map fragment by its tag "map" and returns its GoogleMap, from which the tests read
	 * markers and the camera rather than anything drawn.
	 */
	private static GoogleMap map(Activity activity) {
		return ((MapFragment) activity.getFragmentManager().findFragmentByTag("map")).getMap();
	}

	/**
	 * Markers hidden with setVisible(false) still count in getMarkers, so the checks made after
	 * the distance bar or the trail toggle filter on isVisible.
	 */
	private static List<Marker> visible(Activity activity) {
		return map(activity).getMarkers().stream().filter(Marker::isVisible).collect(Collectors.toList());
	}

	/**
	 * Opening the map before asset 104 has a latitude would leave it short of markers, so this
	 * waits for the first update; the wait for four markers then keeps the test from asserting
	 * before the map has been filled.
	 */
	private static ActivityController<ANViewAllMap> openAllMap() {
		ANViewAssetList list = signedInAssetList();
		waitFor("the first update", () -> PCSession.GetSession().AssetWithID(104).getLatitude() != 0);
		list.findViewById(R.id.btnMap).performClick();
		Intent intent = nextStarted(list);
		assertEquals(ANViewAllMap.class.getName(), intent.getComponent().getClassName());
		ActivityController<ANViewAllMap> controller = Robolectric.buildActivity(ANViewAllMap.class, intent).setup();
		waitFor("the markers", () -> map(controller.get()).getMarkers().size() == 4);
		return controller;
	}

	private static void search(ANViewAllMap map, String postcode) {
		((EditText) map.findViewById(R.id.txtAddressSearch)).setText(postcode);
		map.findViewById(R.id.btnSearchAddress).performClick();
	}

	@Test
	public void allAssetsMapShowsAMarkerPerPlacedAsset() {
		ANViewAllMap map = openAllMap().get();
		List<Marker> markers = map(map).getMarkers();
		// SK18 MNO has no position, so no marker.
		assertEquals(List.of("YX14 ABC", "YX15 DEF", "SK16 GHI", "SK17 JKL"),
				markers.stream().map(Marker::getTitle).collect(Collectors.toList()));
		// Marker order follows the title list asserted above, so index 0 is YX14 ABC and index 3
		// is SK17 JKL.
		assertEquals("Heading East at 32.0 mph", markers.get(0).getSnippet());
		assertEquals("Panic", markers.get(3).getSnippet());
		// Every marker must lie in the bounds of the last camera update; contains counts the edges
		// as inside, so a marker on the box's edge passes.
		for (Marker m : markers)
			assertTrue(map(map).getCamera().bounds.contains(m.getPosition()));

		// Back to list must start the asset list; logOut must then land on the login screen and
		// leave the session signed out.
		map.findViewById(R.id.btnBackToList).performClick();
		assertEquals(ANViewAssetList.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		assertEquals(ANViewLogin.class.getName(), logOut(map));
		assertFalse(PCSession.GetSession().IsLoggedIn());
	}

	@Test
	public void postcodeSearchMarksThePostcodeAndTheBarHidesFartherAssets() {
		ActivityController<ANViewAllMap> first = openAllMap();
		// An empty postcode must never reach the server: the count of Get_Location_For_Postcode
		// calls stays at zero.
		search(first.get(), "");
		assertEquals(0, calls("Get_Location_For_Postcode"));

		// A postcode with no match must end in the refusal toast, not in a marker.
		search(first.get(), "nowhere");
		waitFor("the refusal", () -> "Could not find address.".equals(ShadowToast.getTextOfLatestToast()));

		// An answer that comes after the screen has closed draws nothing and breaks nothing.
		search(first.get(), "ls9 8aa");
		// The screen is destroyed while the search is still pending; the search box being enabled
		// again is the sign that the late reply has been handled.
		first.pause().stop().destroy();
		waitFor("the late answer", () -> first.get().findViewById(R.id.txtAddressSearch).isEnabled());

		// A search on a later visit runs only that visit's callback.
		ActivityController<ANViewAllMap> second = Robolectric.buildActivity(ANViewAllMap.class).setup();
		ANViewAllMap map = second.get();
		waitFor("the markers", () -> map(map).getMarkers().size() == 4);
		// The toast is reset so that the null check below shows that this search raised no toast
		// at all, including none from the first visit's callback.
		ShadowToast.reset();
		search(map, "ls9 8aa");
		// The search marker comes after the four asset markers, so it sits at index 4 with the
		// postcode as its title.
		waitFor("the search marker", () -> map(map).getMarkers().size() == 5);
		Marker searched = map(map).getMarkers().get(4);
		assertEquals("ls9 8aa", searched.getTitle());
		assertEquals(53.8003, searched.getPosition().latitude, 1e-9);
		// After a found postcode the bar's layout must show, and every asset carries a distance to
		// the postcode: asset 103 above 20 and asset 101 below 1.
		assertEquals(View.VISIBLE, map.findViewById(R.id.linearLayout2).getVisibility());
		assertTrue(PCSession.GetSession().AssetWithID(103).getDistanceToPostcode() > 20);
		assertTrue(PCSession.GetSession().AssetWithID(101).getDistanceToPostcode() < 1);
		assertNull(ShadowToast.getTextOfLatestToast());

		SeekBar bar = (SeekBar) map.findViewById(R.id.seekBar1);
		// setProgress does not fire onStopTrackingTouch, so the test calls it on the screen itself
		// to apply the bar; at progress 10 only YX14 ABC, YX15 DEF and the searched postcode stay
		// visible.
		bar.setProgress(10);
		map.onStopTrackingTouch(bar);
		assertEquals(List.of("YX14 ABC", "YX15 DEF", "ls9 8aa"),
				visible(map).stream().map(Marker::getTitle).collect(Collectors.toList()));
	}

	@Test
	public void mapScreensEndOnBackOnLogOutAndWithoutAssets() {
		ANViewAllMap all = openAllMap().get();
		all.onBackPressed();
		assertTrue(all.isFinishing());
		// allAgain and oneAgain are opened before the log-outs so that each log-out starts from a
		// screen that is still running; with the session signed out, a new all-assets screen must
		// finish as soon as it is set up.
		ANViewAllMap allAgain = Robolectric.buildActivity(ANViewAllMap.class).setup().get();
		Intent asset = new Intent().putExtra("Asset_ID", 101);
		ANViewAssetMap one = Robolectric.buildActivity(ANViewAssetMap.class, asset).setup().get();
		one.onBackPressed();
		assertTrue(one.isFinishing());
		ANViewAssetMap oneAgain = Robolectric.buildActivity(ANViewAssetMap.class, asset).setup().get();

		assertEquals(ANViewLogin.class.getName(), logOut(oneAgain));
		assertTrue(oneAgain.isFinishing());
		assertEquals(ANViewLogin.class.getName(), logOut(allAgain));
		assertTrue(allAgain.isFinishing());
		ANViewAllMap empty = Robolectric.buildActivity(ANViewAllMap.class).setup().get();
		assertTrue(empty.isFinishing());
	}

	@Test
	public void assetMapShowsTheAssetAndItsTrail() {
		ANViewAssetList list = signedInAssetList();
		waitFor("the first update", () -> PCSession.GetSession().AssetWithID(101).getLatitude() != 0);
		// The first child of row 1's popup opens the map, and the intent must carry Asset_ID 101,
		// the extra that the single-asset screen is built from.
		tapRow(list, 1).getChildAt(0).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(101, intent.getIntExtra("Asset_ID", 0));
		ANViewAssetMap map = Robolectric.buildActivity(ANViewAssetMap.class, intent).setup().get();
		waitFor("the asset's marker", () -> map(map).getMarkers().size() == 1);
		assertEquals("YX14 ABC", map(map).getMarkers().get(0).getTitle());

		// The last hour: four points, the one with Fix 1 left out.
		map.findViewById(R.id.tglBtnTail).performClick();
		// Five markers are the asset's own marker plus the four points of the last hour.
		waitFor("the trail", () -> map(map).getMarkers().size() == 5);
		// The descriptor keeps the drawable id it was made from, so the journey start's icon can
		// be checked as R.drawable.journeystart.
		Marker start = map(map).getMarkers().stream().filter(m -> m.getTitle().startsWith("Journey Start")).findFirst().get();
		assertEquals(R.drawable.journeystart, start.getIcon().resourceId);
		assertEquals(View.VISIBLE, map.findViewById(R.id.btnTrailPlus).getVisibility());

		map.findViewById(R.id.btnTrailPlus).performClick();
		// Plus widens the trail to two hours and adds one point. Two taps on minus leave
		// TrailHourInc at 1, not 0, and send no request, since only two trail calls are counted:
		// the toggle and the plus.
		waitFor("the second hour", () -> map(map).getMarkers().size() == 6);
		assertEquals(2, map.TrailHourInc);
		map.findViewById(R.id.btnTrailMinus).performClick();
		map.findViewById(R.id.btnTrailMinus).performClick();
		assertEquals(1, map.TrailHourInc);
		assertEquals(2, calls("Get_Asset_Trail"));

		map.findViewById(R.id.tglBtnTail).performClick();
		// Toggling the trail off hides its points: one marker stays visible and the plus button is
		// no longer shown.
		assertEquals(1, visible(map).size());
		assertFalse(map.findViewById(R.id.btnTrailPlus).getVisibility() == View.VISIBLE);

		map.findViewById(R.id.btnBackToAssetList).performClick();
		// Back to the asset list carries Asset_ID 101 on its intent.
		Intent back = shadowOf(map).getNextStartedActivity();
		assertEquals(ANViewAssetList.class.getName(), back.getComponent().getClassName());
		assertEquals(101, back.getIntExtra("Asset_ID", 0));

		assertEquals(ANViewLogin.class.getName(), logOut(map));
		assertFalse(PCSession.GetSession().IsLoggedIn());
	}
}
