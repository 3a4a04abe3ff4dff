package uk.co.dalronex.amstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import server.TrackingServer;

/**
 * Starts the stand-in web service on a free port for each test, points the app at it, and clears
 * the static state (session, listeners) that would otherwise outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	protected TrackingServer server;

	@Before
	public void startServer() throws Exception {
		server = TrackingServer.start(0, Paths.get("stubs/server/tracking-data.txt"));
		System.setProperty("amstracking.server", "http://127.0.0.1:" + server.getPort());
		PCSession.GetSession().KillSession();
		EventFiringSource._authenticateListeners = null;
		EventFiringSource._depotListListeners = null;
		EventFiringSource._assetListListeners = null;
		EventFiringSource._assetUpdateListeners = null;
		EventFiringSource._immobListeners = null;
		EventFiringSource._assetTrailListeners = null;
		EventFiringSource._distanceToPostcodeListeners = null;
		EventFiringSource._driverListUpdateListeners = null;
		EventFiringSource._messageListUpdateListeners = null;
		EventFiringSource._contactsListUpdateListeners = null;
		EventFiringSource._optionsListeners = null;
	}

	@After
	public void stopServer() {
		System.clearProperty("amstracking.server");
		server.stop();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.nanoTime() + 10_000_000_000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.nanoTime() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Types the credentials into the login screen and taps Login. */
	protected static void signIn(ANViewLogin login, String username, String password) {
		((EditText) login.findViewById(R.id.ANViewLogin_Username)).setText(username);
		((EditText) login.findViewById(R.id.ANViewLogin_Password)).setText(password);
		((Button) login.findViewById(R.id.ANViewLogin_btnLogin)).performClick();
	}

	/** How many calls of that name the stand-in received. */
	protected long calls(String name) {
		synchronized (server.received) {
			return server.received.stream().filter(p -> p.get("_call").equals(name)).count();
		}
	}

	/** Waits for the activity to start the next screen and returns that screen's intent. */
	protected static Intent nextStarted(Activity activity) {
		Intent[] next = new Intent[1];
		waitFor("the next screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Taps the list row and returns the items of the popup it shows. */
	protected static LinearLayout tapRow(ANViewAssetList list, int position) {
		ListView rows = (ListView) list.findViewById(R.id.lstAssets);
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return (LinearLayout) popup.getContentView();
	}

	/** The text of a popup item. */
	protected static String item(LinearLayout popup, int pos) {
		return ((TextView) popup.getChildAt(pos)).getText().toString();
	}

	/** Picks "Log Out" from the activity's options menu and returns the screen it starts. */
	protected static String logOut(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Log Out", menu.getItem(0).getTitle());
		activity.onOptionsItemSelected(menu.getItem(0));
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** Signs in as the fleet user and returns the asset list it opens. */
	protected static ANViewAssetList signedInAssetList() {
		ANViewLogin login = Robolectric.buildActivity(ANViewLogin.class).setup().get();
		signIn(login, "fleet", "fleet2014");
		Intent list = nextStarted(login);
		return Robolectric.buildActivity(ANViewAssetList.class, list).setup().get();
	}
}
