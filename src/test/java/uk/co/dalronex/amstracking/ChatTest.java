/*
 * Tests chat from the asset list's Chat button: picking a name when no contact is linked, linking
 * that contact to the GCM registration, the errors shown as toasts, the bubble list with sending
 * and refresh, and a push message turning into a notification and a reload. The linked contact is
 * kept under contactId in the default shared preferences and the registration id in the ANViewChat
 * preferences, so tests set or remove them to choose a path. Requests are checked in the server's
 * received list, each a map of parameters with the call name under _call.
 */
package uk.co.dalronex.amstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTestSupport {

	/**
	 * The app keeps the linked contact here as a string under contactId.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String bubble(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Signs in with contact 5 linked and opens the chat from the list's Chat button. */
	private static ANViewChat openChat() {
		// With contact 5 already stored, Chat starts ANViewChat without the name dialog; the
		// intent is checked before the activity is built from it.
		prefs().edit().putString("contactId", "5").commit();
		ANViewAssetList list = signedInAssetList();
		list.findViewById(R.id.btnChat).performClick();
		Intent chat = nextStarted(list);
		assertEquals(ANViewChat.class.getName(), chat.getComponent().getClassName());
		return Robolectric.buildActivity(ANViewChat.class, chat).setup().get();
	}

	@Test
	public void chatWithoutALinkedContactAsksForTheNameAndLinksIt() {
		ANViewAssetList list = signedInAssetList();
		list.findViewById(R.id.btnChat).performClick();
		SharedPreferences gcm = RuntimeEnvironment.getApplication().getSharedPreferences("ANViewChat", Context.MODE_PRIVATE);
		// The registration id is waited for first, as the link request below sends it.
		waitFor("the GCM registration", () -> !gcm.getString(ANViewAssetList.PROPERTY_REG_ID, "").isEmpty());
		waitFor("the name dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please Select Your Name", shadowOf(dialog).getTitle().toString());
		ListAdapter names = dialog.getListView().getAdapter();
		// Both contacts of the fleet account are offered; John Smith at item 0 is contact 5.
		assertEquals(2, names.getCount());
		assertEquals("John Smith", names.getItem(0));

		shadowOf(dialog).clickOnItem(0);
		assertEquals("5", prefs().getString("contactId", ""));
		assertEquals(ANViewChat.class.getName(), nextStarted(list).getComponent().getClassName());
		waitFor("the link", () -> calls("AMS_GCM_Link_Contact") == 1);
		Map<String, String> link = server.received.stream().filter(p -> p.get("_call").equals("AMS_GCM_Link_Contact")).findFirst().get();
		assertEquals("5", link.get("contactId"));
		assertEquals(gcm.getString(ANViewAssetList.PROPERTY_REG_ID, ""), link.get("gcm"));
		waitFor("the messages", () -> PCSession.GetSession().getMessages().size() == 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// No second start after a further second: picking the name opens the chat once.
		assertNull("the chat opens once", shadowOf(list).getNextStartedActivity());

		// A contact without messages yet: picking the name still opens the chat, once.
		prefs().edit().remove("contactId").commit();
		ANViewAssetList again = Robolectric.buildActivity(ANViewAssetList.class).setup().get();
		again.findViewById(R.id.btnChat).performClick();
		// The latest dialog stays the first one until the new one shows, so the wait compares
		// against it.
		waitFor("the second name dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		// Item 1 is contact 6, which has no messages.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("6", prefs().getString("contactId", ""));
		assertEquals(ANViewChat.class.getName(), nextStarted(again).getComponent().getClassName());
		waitFor("no messages", () -> "No Messages.".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull("the chat opens once", shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void chatMistakesAreTold() {
		// An account without chat contacts.
		ANViewLogin login = Robolectric.buildActivity(ANViewLogin.class).setup().get();
		// signIn is run on the same login screen twice in this test, first with an account that
		// has no chat contacts.
		signIn(login, "nochat", "nochat2014");
		ANViewAssetList list = Robolectric.buildActivity(ANViewAssetList.class, nextStarted(login)).setup().get();
		list.findViewById(R.id.btnChat).performClick();
		waitFor("the refusal", () -> "Not Set Up For Your Account".equals(ShadowToast.getTextOfLatestToast()));

		// A linked contact without messages.
		prefs().edit().putString("contactId", "6").commit();
		signIn(login, "fleet", "fleet2014");
		list = Robolectric.buildActivity(ANViewAssetList.class, nextStarted(login)).setup().get();
		list.findViewById(R.id.btnChat).performClick();
		waitFor("no messages", () -> "No Messages.".equals(ShadowToast.getTextOfLatestToast()));

		// With the server stopped the request fails, and the failure is told as no internet
		// access.
		server.stop();
		list.findViewById(R.id.btnChat).performClick();
		waitFor("no connection", () -> "No Internet Access.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void secondChatTapOpensOneNameDialog() {
		ANViewAssetList list = signedInAssetList();
		list.findViewById(R.id.btnChat).performClick();
		// The first dialog is dismissed without a pick, so the second tap runs the contacts
		// request again; after a further second exactly two dialogs must have been shown, one per
		// tap.
		waitFor("the first dialog", () -> ShadowDialog.getShownDialogs().size() == 1);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		list.findViewById(R.id.btnChat).performClick();
		waitFor("the second dialog", () -> ShadowDialog.getShownDialogs().size() >= 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void chatShowsBubblesSendsAndRefreshes() {
		ANViewChat chat = openChat();
		ListView bubbles = (ListView) chat.findViewById(R.id.lvContent);
		assertEquals(3, bubbles.getAdapter().getCount());
		assertEquals("Please call the depot when you arrive.", bubble(bubbles, 0, R.id.tvMessage));
		// Office messages carry the sender's name after the date and time; the user's own read
		// You.
		assertTrue(bubble(bubbles, 0, R.id.tvSender).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d - Operations"));
		assertTrue(bubble(bubbles, 1, R.id.tvSender).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d - You"));

		((EditText) chat.findViewById(R.id.editText1)).setText("On my way");
		chat.findViewById(R.id.btnSend).performClick();
		waitFor("the send", () -> calls("AMS_GCM_New_Message") == 1);
		waitFor("the field to clear", () -> ((EditText) chat.findViewById(R.id.editText1)).getText().length() == 0);

		// Ten seconds on the looper's clock bring the chat's refresh, the second
		// AMS_GCM_Fetch_Messages after the one on opening.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The refresh brings the sent message back from the server, with its time.
		waitFor("the refresh", () -> bubble(bubbles, 3, R.id.tvSender).endsWith(" - You"));
		assertEquals("On my way", bubble(bubbles, 3, R.id.tvMessage));
		assertEquals(2, calls("AMS_GCM_Fetch_Messages"));

		chat.findViewById(R.id.btnBack).performClick();
		assertEquals(ANViewAssetList.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushMessageReloadsMessagesAndNotifies() {
		prefs().edit().putString("contactId", "5").commit();
		signedInAssetList();
		Context context = RuntimeEnvironment.getApplication();
		// The broadcast has the GCM receive action, so GcmBroadcastReceiver gets it and starts
		// GcmIntentService with the same intent.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Delivery moved to 4pm.");
		context.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

		// Robolectric only records the started service, so the test builds it and calls
		// onHandleIntent itself.
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().get();
		service.onHandleIntent(started);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification has id 0; its title is fixed, its text is the push's message extra, and
		// tapping it opens the chat.
		Notification n = shadowOf(manager).getNotification(0);
		assertNotNull(n);
		assertEquals("New Message!", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Delivery moved to 4pm.", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(ANViewChat.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		waitFor("the reload", () -> PCSession.GetSession().getMessages().size() == 3);
		// At least one fetch is required rather than an exact count.
		assertFalse(calls("AMS_GCM_Fetch_Messages") == 0);

		// Without a linked contact the reload asks for contact 0, as linking and sending do.
		prefs().edit().remove("contactId").commit();
		// Clearing the received list makes the count and the first fetch found below belong to
		// this second run only.
		server.received.clear();
		service.onHandleIntent(started);
		waitFor("the second reload", () -> calls("AMS_GCM_Fetch_Messages") == 1);
		assertEquals("0", server.received.stream().filter(p -> p.get("_call").equals("AMS_GCM_Fetch_Messages")).findFirst().get().get("contactId"));
	}
}
