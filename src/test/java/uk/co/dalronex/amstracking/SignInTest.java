/*
 * Covers the login screen: the launcher intent opens it, correct credentials typed or saved in
 * preferences lead to the asset list, and each kind of mistake ends in a toast while the user
 * stays on the screen. Success is checked through the shared session's contents and the next
 * started activity.
 */
package uk.co.dalronex.amstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestSupport {

	@Test
	public void launcherSignsInAndOpensTheAssetList() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(ANViewLogin.class.getName(), launch.getComponent().getClassName());

		ANViewLogin login = Robolectric.buildActivity(ANViewLogin.class, launch).setup().get();
		// The version label shows the app version followed by the platform release.
		assertEquals("App v1.0 | OS v" + Build.VERSION.RELEASE,
				((TextView) login.findViewById(R.id.ANViewLogin_txtVersion)).getText().toString());
		signIn(login, "fleet", "fleet2014");
		// The overlay must show while the sign-in is in progress.
		assertEquals(View.VISIBLE, login.findViewById(R.id.ANViewLogin_llOverlay).getVisibility());

		Intent next = nextStarted(login);
		assertEquals(ANViewAssetList.class.getName(), next.getComponent().getClassName());
		PCSession session = PCSession.GetSession();
		assertTrue(session.IsLoggedIn());
		// After sign-in the session must hold two depots and five assets, with getGotImmob true,
		// and the login screen must finish.
		assertEquals(2, session.getDepots().size());
		assertEquals(5, session.getAssets().size());
		assertTrue(session.getGotImmob());
		assertTrue(login.isFinishing());
	}

	@Test
	public void savedCredentialsSignInOnResume() {
		Context context = RuntimeEnvironment.getApplication();
		// Saved credentials under AMSUsername and AMSPassword in the AMSTracking preferences make
		// the screen sign in by itself, without a tap.
		context.getSharedPreferences("AMSTracking", Context.MODE_PRIVATE).edit()
				.putString("AMSUsername", "fleet").putString("AMSPassword", "fleet2014").commit();

		ANViewLogin login = Robolectric.buildActivity(ANViewLogin.class).setup().get();
		assertEquals(ANViewAssetList.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void mistakesAreToldAndLeaveTheUserOnTheLoginScreen() {
		ANViewLogin login = Robolectric.buildActivity(ANViewLogin.class).setup().get();

		signIn(login, "fleet", "");
		// An empty password is refused at once, with no wait.
		assertEquals("Please enter your username and password.", ShadowToast.getTextOfLatestToast());

		signIn(login, "fleet", "wrong");
		waitFor("the refusal", () -> "Unknown Username/Password.".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong password must hide the overlay again after the refusal.
		assertEquals(View.GONE, login.findViewById(R.id.ANViewLogin_llOverlay).getVisibility());

		server.stop();
		signIn(login, "fleet", "fleet2014");
		waitFor("no connection", () -> "No Internet Access.".equals(ShadowToast.getTextOfLatestToast()));
		// With the server stopped, sign-in ends in the no-access toast and the login button is
		// left enabled.
		assertTrue(login.findViewById(R.id.ANViewLogin_btnLogin).isEnabled());
	}
}
