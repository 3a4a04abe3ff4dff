/*
 * Checks how the web-service classes handle unusual XML replies. answerWith starts a local
 * HttpServer on the first call, which serves the most recently set XML on every path, and points
 * the app at it through the amstracking.server property; @After stops the server. The tests cover
 * a reply without a Root element, an ID that is not a number, an update row without a time, and
 * trail points with and without a date order.
 */
package uk.co.dalronex.amstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Replies that the stand-in web service never gives, from a server of the test's own that answers
 * every call with the XML the test sets.
 */
public class ReplyFailureTest extends AppTestSupport {
	/**
	 * Created on the first answerWith and reused afterwards; it stays null in a test that never
	 * sets a reply, which is why stopReplies checks for null.
	 */
	private HttpServer replies;
	/**
	 * Read on each request, so a later answerWith changes what the next call gets without
	 * restarting the server.
	 */
	private String reply;

	private void answerWith(String xml) throws Exception {
		reply = xml;
		if (replies == null) {
			// Port 0 lets the system choose a free port, which is read back below to build the
			// server address.
			replies = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			replies.createContext("/", exchange -> {
				byte[] body = reply.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			replies.start();
			System.setProperty("amstracking.server", "http://127.0.0.1:" + replies.getAddress().getPort());
		}
	}

	@After
	public void stopReplies() {
		if (replies != null)
			replies.stop(0);
	}

	@Test
	public void replyThatIsNotRootFailsTheRequest() throws Exception {
		answerWith("<Error>Service unavailable</Error>");
		List<Boolean> heard = new ArrayList<>();
		EventFiringSource.addAssetListEventListener(ws -> heard.add(ws.getResult()));
		new WSAsset().Main();
		// A reply rooted in Error instead of Root must reach the asset-list listener as a failed
		// result; heard collects the results of both listeners in order.
		assertEquals(List.of(false), heard);

		WSContacts contacts = new WSContacts();
		EventFiringSource.addContactsListEventListener(ws -> heard.add(ws.getResult()));
		contacts.Main();
		assertEquals(List.of(false, false), heard);
		// For contacts, the same reply also sets the no-connection flag.
		assertTrue(contacts.getNoConnection());
	}

	@Test
	public void nonNumericIdEndsTheParseKeepingEarlierRows() throws Exception {
		// Row two's ID is x: parsing stops there with a false result, but asset 7 from row one
		// stays in the session.
		answerWith("<Root><Row><ID>7</ID><Reg>AB12 CDE</Reg><DepotID>1</DepotID></Row>"
				+ "<Row><ID>x</ID><Reg>FG34 HIJ</Reg><DepotID>1</DepotID></Row></Root>");
		WSAsset assets = new WSAsset();
		assets.Main();
		assertFalse(assets.getResult());
		assertEquals(1, PCSession.GetSession().getAssets().size());
		assertEquals("AB12 CDE", PCSession.GetSession().AssetWithID(7).getAssetReg());
	}

	@Test
	public void updateRowWithoutATimeKeepsTheRowsAfterIt() throws Exception {
		PCAsset waiting = new PCAsset();
		waiting.setAssetID(7);
		PCAsset moving = new PCAsset();
		moving.setAssetID(8);
		PCSession.GetSession().getAssets().add(waiting);
		PCSession.GetSession().getAssets().add(moving);
		// Row 7 has a Status and no datetimeUTC. The update still succeeds, sets the status, and
		// goes on to row 8, whose speed of 12 is applied.
		answerWith("<Root><Row><ID>7</ID><Status>Starting</Status></Row>"
				+ "<Row><ID>8</ID><datetimeUTC>2026-12-17T10:00:00</datetimeUTC><speed>12</speed></Row></Root>");
		WSAssetUpdate update = new WSAssetUpdate();
		update.Main();
		assertTrue(update.getResult());
		assertEquals("Starting", waiting.getStatus());
		assertEquals(12, moving.getSpeed(), 0);
	}

	@Test
	public void trailKeepsFixesAboveOneAndFailsWholeOnADateWithoutOrder() throws Exception {
		PCAsset asset = new PCAsset();
		asset.setAssetID(7);
		PCSession.GetSession().getAssets().add(asset);
		// Each point's time carries its field order after '#', either MM/DD or DD/MM.
		String point = "<Row><datetimeLocalType>%s</datetimeLocalType><Fix>%d</Fix><event_id>1</event_id></Row>";
		// Worked example: 10:00 with Fix 3, 10:05 written day-first with Fix 2, and 10:10 with Fix
		// 1. The Fix 1 point is dropped, leaving two, and the day-first point must read as five
		// minutes after the first.
		answerWith("<Root>" + String.format(point, "12/17 10:00:00#MM/DD", 3) + String.format(point, "17/12 10:05:00#DD/MM", 2)
				+ String.format(point, "12/17 10:10:00#MM/DD", 1) + "</Root>");
		WSTrail trail = new WSTrail(7, new Date());
		trail.Main();
		assertTrue(trail.getResult());
		assertEquals(2, asset.getTrailData().size());
		assertEquals(((TrailHistory) asset.getTrailData().get(0)).getUTCDate(), new Date(((TrailHistory) asset.getTrailData().get(1)).getUTCDate().getTime() - 5 * 60000));

		// The second point here has no '#' order, so the whole trail fails and the two points kept
		// from the previous reply are left unchanged.
		answerWith("<Root>" + String.format(point, "12/17 11:00:00#MM/DD", 3) + String.format(point, "12/17 11:05:00", 3) + "</Root>");
		trail = new WSTrail(7, new Date());
		trail.Main();
		assertFalse(trail.getResult());
		assertEquals(2, asset.getTrailData().size());
	}
}
