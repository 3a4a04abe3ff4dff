/*
 * Keeps one process-wide session for the tracking client. It holds the login credentials and
 * token, the depot, asset, driver, message and contact lists, and a few search flags and
 * coordinates. Each request method builds a WS worker, replaces that kind's listeners in
 * EventFiringSource with the caller's callback, stores the caller's context object, and runs the
 * worker's Main on a new thread. A worker reports back by calling the matching Do method, as
 * WSAsset does with DoAssetListCallback, which fires the event to the listener registered here.
 * That callback therefore runs on the worker thread, not the caller's. KillSession empties
 * credentials and lists and drops the singleton, so the next GetSession builds a fresh object.
 */
package uk.co.dalronex.amstracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Other code normally reaches it through GetSession. The constructor is protected, so only this
 * package and subclasses can create one directly, and the static lock syncRoot guards creating and
 * dropping the shared instance.
 */
public class PCSession {

	/**
	 * Session token. An empty string means not logged in (see IsLoggedIn), and WSAsset posts this
	 * value as its Token parameter. It must not be set to null, or IsLoggedIn throws.
	 */
	private String privateToken;

	public final String getToken() {
		return privateToken;
	}

	public final void setToken(String value) {
		privateToken = value;
	}

	/**
	 * Authenticate reads the username and password when it builds its worker, so both must be set
	 * before Authenticate is called. KillSession resets both to empty strings.
	 */
	private String privateUsername;

	public final String getUsername() {
		return privateUsername;
	}

	public final void setUsername(String value) {
		privateUsername = value;
	}

	private String privatePassword;

	public final String getPassword() {
		return privatePassword;
	}

	public final void setPassword(String value) {
		privatePassword = value;
	}

	/**
	 * Starts logged out with empty strings rather than nulls, so IsLoggedIn can call equals on the
	 * token. The lists are created empty, so request methods can clear them and workers can append
	 * to them without null checks.
	 */
	protected PCSession() {
		setToken("");
		setUsername("");
		setPassword("");
		Calendar date = Calendar.getInstance();
		date.setTime(new Date());

		// The token end of life is set to three years after the moment this session object is
		// created, keeping the same time of day.
		date.add(Calendar.YEAR, 3);
		setTokenEol(date.getTime());
		setDrivers(new ArrayList<PCDriver>());
		setDepots(new ArrayList<PCDepot>());
		setAssets(new ArrayList<PCAsset>());
		setMessages(new ArrayList<>());
		setContacts(new ArrayList<>());
	}

	/**
	 * Field initializers run before the constructor body, and the constructor always replaces this
	 * epoch value with the three-year date, so getTokenEol never returns the epoch from here.
	 */
	private Date privateTokenEol = new Date(0);

	public final Date getTokenEol() {
		return privateTokenEol;
	}

	public final void setTokenEol(Date value) {
		privateTokenEol = value;
	}

	/**
	 * Raw list. DepotWithID casts every element to PCDepot, so adding anything else makes that
	 * lookup throw ClassCastException.
	 */
	private ArrayList privateDepots;

	public final ArrayList getDepots() {
		return privateDepots;
	}

	public final void setDepots(ArrayList value) {
		privateDepots = value;
	}

	/**
	 * Raw list that WSAsset fills with PCAsset objects. AssetWithID casts every element to
	 * PCAsset, so only PCAsset objects may be added.
	 */
	private ArrayList privateAssets;

	public final ArrayList getAssets() {
		return privateAssets;
	}

	public final void setAssets(ArrayList value) {
		privateAssets = value;
	}

	private boolean privateGotImmob;

	public final boolean getGotImmob() {
		return privateGotImmob;
	}

	public final void setGotImmob(boolean value) {
		privateGotImmob = value;
	}

	private boolean privateTrailGotResults;

	public final boolean getTrailGotResults() {
		return privateTrailGotResults;
	}

	public final void setTrailGotResults(boolean value) {
		privateTrailGotResults = value;
	}

	private boolean privatePostcodeSearchGotResults;

	public final boolean getPostcodeSearchGotResults() {
		return privatePostcodeSearchGotResults;
	}

	public final void setPostcodeSearchGotResults(boolean value) {
		privatePostcodeSearchGotResults = value;
	}

	private double privatePostcodeSearchLatitude;

	public final double getPostcodeSearchLatitude() {
		return privatePostcodeSearchLatitude;
	}

	public final void setPostcodeSearchLatitude(double value) {
		privatePostcodeSearchLatitude = value;
	}

	private double privatePostcodeSearchLongitude;

	public final double getPostcodeSearchLongitude() {
		return privatePostcodeSearchLongitude;
	}

	public final void setPostcodeSearchLongitude(double value) {
		privatePostcodeSearchLongitude = value;
	}

	/**
	 * Created as an ArrayList of PCDriver and emptied by DriverListUpdate before each fetch.
	 * KillSession leaves it as it is, but a session rebuilt by GetSession afterwards starts with a
	 * new empty list.
	 */
	private ArrayList privateDrivers;

	public final ArrayList getDrivers() {
		return privateDrivers;
	}

	public final void setDrivers(ArrayList value) {
		privateDrivers = value;
	}

	private ArrayList privateMessages;

	public final ArrayList getMessages() {
		return privateMessages;
	}

	public final void setMessages(ArrayList value) {
		privateMessages = value;
	}

	private ArrayList privateContacts;

	public final ArrayList getContacts() {
		return privateContacts;
	}

	public final void setContacts(ArrayList value) {
		privateContacts = value;
	}

	/**
	 * Authenticate stores its caller's object here before starting the worker. The same pairing of
	 * one stored object with one Do method repeats for every request kind below, and each new
	 * request of a kind overwrites the object left by the previous one.
	 */
	private Object privateAuthenticateObject;

	public final Object getAuthenticateObject() {
		return privateAuthenticateObject;
	}

	public final void setAuthenticateObject(Object value) {
		privateAuthenticateObject = value;
	}

	/**
	 * Fires to whatever listener Authenticate registered last. The listener runs on the thread
	 * that calls this method.
	 */
	public final void DoAuthenticateCallback(WSAuth o) {
		EventFiringSource.fireAuthenticateEvent(o);
	}

	private Object privateDepotListObject;

	public final Object getDepotListObject() {
		return privateDepotListObject;
	}

	public final void setDepotListObject(Object value) {
		privateDepotListObject = value;
	}

	public final void DoDepotListCallback(WSDepot o) {
		EventFiringSource.fireDepotListEvent(o);
	}

	private Object privateAssetListObject;

	public final Object getAssetListObject() {
		return privateAssetListObject;
	}

	public final void setAssetListObject(Object value) {
		privateAssetListObject = value;
	}

	public final void DoAssetListCallback(WSAsset o) {
		EventFiringSource.fireAssetListEvent(o);
	}

	private Object privateAssetUpdateObject;

	public final Object getAssetUpdateObject() {
		return privateAssetUpdateObject;
	}

	public final void setAssetUpdateObject(Object value) {
		privateAssetUpdateObject = value;
	}

	public final void DoAssetUpdateCallback(WSAssetUpdate o) {
		EventFiringSource.fireAssetUpdateEvent(o);
	}

	private Object privateImmobObject;

	public final Object getImmobObject() {
		return privateImmobObject;
	}

	public final void setImmobObject(Object value) {
		privateImmobObject = value;
	}

	public final void DoImmobCallback(WSImmob o) {
		EventFiringSource.fireImmobEvent(o);
	}

	private Object privateAssetTrailObject;

	public final Object getAssetTrailObject() {
		return privateAssetTrailObject;
	}

	public final void setAssetTrailObject(Object value) {
		privateAssetTrailObject = value;
	}

	public final void DoAssetTrailCallback(WSTrail o) {
		EventFiringSource.fireAssetTrailEvent(o);
	}

	private Object privateDistanceToPostcodeObject;

	public final Object getDistanceToPostcodeObject() {
		return privateDistanceToPostcodeObject;
	}

	public final void setDistanceToPostcodeObject(Object value) {
		privateDistanceToPostcodeObject = value;
	}

	public final void DoDistanceToPostcode(WSDistanceToPostCode o) {
		EventFiringSource.fireDistanceToPostcodeEvent(o);
	}

	private Object privateDriverListObject;

	public final Object getDriverListObject() {
		return privateDriverListObject;
	}

	public final void setDriverListObject(Object value) {
		privateDriverListObject = value;
	}

	public final void DoDriverListCallback(WSDrivers o) {
		EventFiringSource.fireDriverListUpdateEvent(o);
	}

	private Object privateMessagesListObject;

	public final Object getMessagesListObject() {
		return privateMessagesListObject;
	}

	public final void setMessagesListObject(Object value) {
		privateMessagesListObject = value;
	}

	private Object privateContactsListObject;

	public final Object getContactsListObject() {
		return privateContactsListObject;
	}

	public final void setContactsListObject(Object value) {
		privateContactsListObject = value;
	}

	public final void DoMessagesListCallback(WSMessages o) {
		EventFiringSource.fireMessagesListUpdateEvent(o);
	}

	public final void DoContactsListCallback(WSContacts o) {
		EventFiringSource.fireContactsListUpdateEvent(o);
	}

	private Object privateOptionsObject;

	public final Object getOptionsObject() {
		return privateOptionsObject;
	}

	public final void setOptionsObject(Object value) {
		privateOptionsObject = value;
	}

	public final void DoOptionsCallback(WSOptions o) {
		EventFiringSource.fireOptionsEvent(o);
	}

	/**
	 * Empties the lists in place rather than replacing them, so any code still holding those list
	 * references sees them empty. The search flags and coordinates are not reset on this object. A
	 * caller that kept a reference to this object still holds the emptied one, while GetSession
	 * will hand out a new session.
	 */
	public final void KillSession() {
		setToken("");
		setUsername("");
		setPassword("");
		getDepots().clear();
		getAssets().clear();
		getMessages().clear();
		getContacts().clear();

		// Uses the same lock as GetSession, so a concurrent GetSession either returns this object
		// before it is dropped or builds a new one after.
		synchronized (syncRoot) {
			if (instance != null) {
				instance = null;
			}
		}
	}

	/**
	 * Static lock shared by GetSession and KillSession. It guards every read and write of
	 * instance.
	 */
	private static Object syncRoot = new Object();
	private static PCSession instance = null;

	/**
	 * Lazy creation under the lock. The first call, or the first call after KillSession, builds a
	 * new session; later calls return that same object. The result is never null.
	 */
	public static PCSession GetSession() {
		synchronized (syncRoot) {
			if (instance == null)
				instance = new PCSession();

			return instance;
		}
	}

	/**
	 * Logged in means a non-empty token. For example, "" gives false and "abc" gives true.
	 */
	public final boolean IsLoggedIn() {
		return getToken().equals("") == false;
	}

	/**
	 * Linear search that returns the first asset whose ID matches. It returns null when none
	 * matches or the list is null. With duplicate IDs, the earlier entry in list order wins.
	 */
	public final PCAsset AssetWithID(int _id) {
		if (getAssets() != null) {
			for (Object asset : getAssets()) {
				PCAsset a = (PCAsset) asset;
				if (a.getAssetID() == _id)
					return a;
			}
		}

		return null;
	}

	/**
	 * Same first-match search over the depot list. Returns null when no depot has the ID.
	 */
	public final PCDepot DepotWithID(int _id) {
		if (getDepots() != null) {
			for (Object depot : getDepots()) {
				PCDepot d = (PCDepot) depot;
				if (d.getDepotID() == _id)
					return d;
			}
		}

		return null;
	}

	/**
	 * Credentials come from this session's fields at the moment the worker is built. Changing them
	 * after this call does not affect the login already started.
	 */
	public final void Authenticate(EventFiringSource.AuthenticateCallbackDelegate callback,
			Object _o) {
		final WSAuth auth = new WSAuth();
		auth.InitWithUsernamePassword(getUsername(), getPassword());
		// Listeners of this kind are removed first, so only this call's callback receives the
		// result of this login.
		EventFiringSource.removeAuthenticateEventListeners();
		EventFiringSource.addAuthenticateEventListener(callback);
		setAuthenticateObject(_o);

		// Depots and assets are emptied before the new login runs, so entries from an earlier
		// login are gone before the new one starts.
		getDepots().clear();
		getAssets().clear();

		// The listener and context object are set before the thread starts, so the worker cannot
		// fire before the callback is in place. An exception escaping Main is only printed, and no
		// callback is fired for it from here.
		Thread auththread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					auth.Main();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		auththread.start();
	}

	/**
	 * The Android Context is handed to the worker's Main, which runs on the new thread. Unlike
	 * DepotList or AssetList, this leaves the current messages list as it is before fetching.
	 */
	public final void MessagesList(
			EventFiringSource.MessagesListUpdateCallbackDelegate callback, Object _o,
			Context context) {
		final WSMessages m = new WSMessages();
		EventFiringSource.removeMessagesEventListeners();
		EventFiringSource.addMessagesListEventListener(callback);
		setMessagesListObject(_o);

		Thread mthread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					m.Main(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mthread.start();
		
	}

	public final void ContactsList(EventFiringSource.ContactsListUpdateCallbackDelegate callback,
			Object _o) {
		final WSContacts c = new WSContacts();
		// As in Authenticate, earlier listeners are dropped before this one is added; so too in
		// each request method below.
		EventFiringSource.removeContactsListEventListeners();
		EventFiringSource.addContactsListEventListener(callback);
		setContactsListObject(_o);

		Thread mthread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					c.Main();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mthread.start();

		
	}

	public final void DepotList(EventFiringSource.DepotListCallbackDelegate callback, Object _o) {
		final WSDepot dep = new WSDepot();
		// WSDepot appends, so a second call would list each depot twice.
		getDepots().clear();
		EventFiringSource.removeDepotListEventListeners();
		EventFiringSource.addDepotListEventListener(callback);
		setDepotListObject(_o);

		Thread depthread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					dep.Main();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		depthread.start();
		
	}

	/**
	 * WSAsset appends to the session asset list, so the list is emptied before each fetch.
	 */
	public final void AssetList(EventFiringSource.AssetListCallbackDelegate callback, Object _o) {
		final WSAsset a = new WSAsset();
		getAssets().clear();
		EventFiringSource.removeAssetListEventListeners();
		EventFiringSource.addAssetListEventListener(callback);
		setAssetListObject(_o);

		Thread assetthread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					a.Main();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		assetthread.start();
		
	}

	/**
	 * Unlike AssetList, this leaves the session asset list as it is. The worker is built with no
	 * arguments.
	 */
	public final void AssetUpdate(EventFiringSource.AssetUpdateCallbackDelegate callback,
			Object _o) {
		final WSAssetUpdate au = new WSAssetUpdate();
		EventFiringSource.removeAssetUpdateEventListeners();
		EventFiringSource.addAssetUpdateEventListener(callback);
		setAssetUpdateObject(_o);

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					au.Main();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
		
	}

	/**
	 * The asset ID and immobNow flag go straight into the WSImmob constructor. Nothing is checked
	 * here, so an ID that is not in the asset list is still passed on.
	 */
	public final void Immobilize(EventFiringSource.ImmobCallbackDelegate callback, Object _o,
			int assetId, boolean immobNow) {

		final WSImmob i = new WSImmob(assetId, immobNow);
		EventFiringSource.removeImmobEventListeners();
		EventFiringSource.addImmobEventListener(callback);
		setImmobObject(_o);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					i.Main();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
		
	}

	/**
	 * The asset ID and start date go to the WSTrail constructor exactly as given.
	 */
	public final void AssetTrail(EventFiringSource.AssetTrailCallbackDelegate callback,
			Object _o, int assetID, Date start) {
		final WSTrail t = new WSTrail(assetID, start);
		EventFiringSource.removeAssetTrailListeners();
		EventFiringSource.addAssetTrailListener(callback);
		setAssetTrailObject(_o);

		Thread trailthread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					t.Main();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		trailthread.start();
		
	}

	/**
	 * The address string is passed unchanged to WSDistanceToPostCode.
	 */
	public final void DistanceToPostcode(
			EventFiringSource.DistanceToPostcodeCallbackDelegate callback, Object _o,
			String address) {
		final WSDistanceToPostCode d = new WSDistanceToPostCode(address);
		EventFiringSource.removeDistanceToPostcodeEventListeners();
		EventFiringSource.addDistanceToPostcodeEventListener(callback);
		setDistanceToPostcodeObject(_o);

		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					d.Main();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		th.start();
		
	}

	public final void DriverListUpdate(EventFiringSource.DriverListUpdateCallbackDelegate callback,
			Object _o) {
		final WSDrivers du = new WSDrivers();
		// WSDrivers appends, so a second call would list each driver twice.
		getDrivers().clear();
		EventFiringSource.removeDriverListUpdateEventListeners();
		EventFiringSource.addDriverListUpdateEventListener(callback);
		setDriverListObject(_o);

		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					du.Main();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		th.start();
	}

	public final void Options(EventFiringSource.OptionsCallbackDelegate callback, Object _o) {
		final WSOptions o = new WSOptions();
		EventFiringSource.removeOptionsEventListeners();
		EventFiringSource.addOptionsEventListener(callback);
		setOptionsObject(_o);

		Thread optsthread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					o.Main();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		optsthread.start();
		
	}

}
