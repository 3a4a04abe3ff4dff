/*
 * Keeps a process-wide registry of callbacks for eleven kinds of reply, such as authentication,
 * depots, assets, trails, drivers, messages, contacts and options. Each kind has its own callback
 * interface, static list, add method, clear method and protected fire method. Callers register a
 * listener with the add method. Code in this package or a subclass then passes a reply object to
 * the matching fire method. That method hands the same object to each listener, in the order they
 * were added, on the caller's thread. The lists are static, so every part of the program shares
 * them.
 */
package uk.co.dalronex.amstracking;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Static registry of reply listeners, with one Vector per event type. Each Vector is created
 * lazily by the first add or remove for its type, so it stays null until then. Listeners stay
 * registered until removed; every list has a remove method.
 */
public class EventFiringSource
{
	
	
	/**
	 * Each CallbackDelegate interface here has a single invoke method, so an anonymous class can
	 * act as a listener; the matching fire method passes every listener the same reply instance,
	 * so a change one listener makes to it is visible to the listeners after it.
	 */
	public interface AuthenticateCallbackDelegate
	{
		void invoke(WSAuth ws);
	}
	
	public interface DepotListCallbackDelegate
	{
		void invoke(WSDepot ws);
	}
	
	public interface AssetListCallbackDelegate
	{
		void invoke(WSAsset ws);
	}
	
	public interface AssetUpdateCallbackDelegate
	{
		void invoke(WSAssetUpdate ds);
	}
	
	public interface ImmobCallbackDelegate
	{
		void invoke(WSImmob ws);
	}
	
	public interface AssetTrailCallbackDelegate
	{
		void invoke(WSTrail ws);
	}
	
	public interface DistanceToPostcodeCallbackDelegate
	{
		void invoke(WSDistanceToPostCode ws);
	}
	
	public interface DriverListUpdateCallbackDelegate
	{
		void invoke(WSDrivers ws);
	}

	public interface MessagesListUpdateCallbackDelegate
	{
		void invoke(WSMessages ws);
	}
	
	public interface ContactsListUpdateCallbackDelegate
	{
		void invoke(WSContacts ws);
	}
	
	public interface OptionsCallbackDelegate
	{
		void invoke(WSOptions ws);
	}
	
	/**
	 * These raw Vectors accept any element, so the casts in the fire methods stay valid only
	 * because the typed add methods are the sole way in; an element of another type would make the
	 * matching fire method throw ClassCastException.
	 */
	protected static Vector _authenticateListeners;
	protected static Vector _depotListListeners;
	protected static Vector _assetListListeners;
	protected static Vector _assetUpdateListeners;
	protected static Vector _immobListeners;
	protected static Vector _assetTrailListeners;
	protected static Vector _distanceToPostcodeListeners;
	protected static Vector _driverListUpdateListeners;
	protected static Vector _messageListUpdateListeners;
	protected static Vector _contactsListUpdateListeners;
	protected static Vector _optionsListeners;

	/**
	 * Clears every listener of this kind rather than removing one; creating the Vector first
	 * leaves the field non-null and empty, so a later fire call finds an empty list and returns at
	 * once.
	 */
	public static void removeAuthenticateEventListeners()
	{
		if (_authenticateListeners == null)
			_authenticateListeners = new Vector<EventFiringSource.AuthenticateCallbackDelegate>();
		
		_authenticateListeners.removeAllElements();
	}
	
	/**
	 * Like the other remove methods, this is safe to call before any add, and calling it twice in
	 * a row has the same effect as calling it once.
	 */
	public static void removeMessagesEventListeners()
	{
		if (_messageListUpdateListeners == null)
			_messageListUpdateListeners = new Vector<EventFiringSource.MessagesListUpdateCallbackDelegate>();
		
		_messageListUpdateListeners.removeAllElements();
	}
	
	public static void removeContactsListEventListeners()
	{
		if (_contactsListUpdateListeners == null)
			_contactsListUpdateListeners = new Vector<EventFiringSource.ContactsListUpdateCallbackDelegate>();
		
		_contactsListUpdateListeners.removeAllElements();
	}
	
	public static void removeDepotListEventListeners()
	{
		if (_depotListListeners == null)
			_depotListListeners = new Vector<EventFiringSource.DepotListCallbackDelegate>();
		
		_depotListListeners.removeAllElements();
	}
	
	public static void removeAssetListEventListeners()
	{
		if (_assetListListeners == null)
			_assetListListeners = new Vector<EventFiringSource.AssetListCallbackDelegate>();
		
		_assetListListeners.removeAllElements();
	}
	
	public static void removeAssetUpdateEventListeners()
	{
		if (_assetUpdateListeners == null)
			_assetUpdateListeners = new Vector<EventFiringSource.AssetUpdateCallbackDelegate>();
		
		_assetUpdateListeners.removeAllElements();
	}
	
	public static void removeImmobEventListeners()
	{
		if (_immobListeners == null)
			_immobListeners = new Vector<EventFiringSource.ImmobCallbackDelegate>();
		
		_immobListeners.removeAllElements();
	}
	
	public static void removeAssetTrailListeners()
	{
		if (_assetTrailListeners == null)
			_assetTrailListeners = new Vector<EventFiringSource.AssetTrailCallbackDelegate>();
		
		_assetTrailListeners.removeAllElements();
	}
	
	public static void removeDistanceToPostcodeEventListeners()
	{
		if (_distanceToPostcodeListeners == null)
			_distanceToPostcodeListeners = new Vector<EventFiringSource.DistanceToPostcodeCallbackDelegate>();
		
		_distanceToPostcodeListeners.removeAllElements();
	}
	
	public static void removeDriverListUpdateEventListeners()
	{
		if (_driverListUpdateListeners == null)
			_driverListUpdateListeners = new Vector<EventFiringSource.DriverListUpdateCallbackDelegate>();
		
		_driverListUpdateListeners.removeAllElements();
	}
	
	public static void removeOptionsEventListeners()
	{
		if (_optionsListeners == null)
			_optionsListeners = new Vector<EventFiringSource.OptionsCallbackDelegate>();
		
		_optionsListeners.removeAllElements();
	}
	
	/**
	 * Appends with no duplicate check: adding the same listener twice makes each fire call invoke
	 * it twice, and removal is all-or-nothing, so one copy cannot be dropped alone.
	 */
	public static void addAuthenticateEventListener(AuthenticateCallbackDelegate listener)
	{
		if (_authenticateListeners == null)
			_authenticateListeners = new Vector<EventFiringSource.AuthenticateCallbackDelegate>();
		
		// A null listener is accepted and stored here; the fire method later throws
		// NullPointerException when it reaches that entry.
		_authenticateListeners.addElement(listener);
    }
	
	public static void addMessagesListEventListener(MessagesListUpdateCallbackDelegate listener)
	{
		if (_messageListUpdateListeners == null)
			_messageListUpdateListeners = new Vector<EventFiringSource.MessagesListUpdateCallbackDelegate>();
		
		_messageListUpdateListeners.addElement(listener);
    }
	
	public static void addContactsListEventListener(ContactsListUpdateCallbackDelegate listener)
	{
		if (_contactsListUpdateListeners == null)
			_contactsListUpdateListeners = new Vector<EventFiringSource.ContactsListUpdateCallbackDelegate>();
		
		_contactsListUpdateListeners.addElement(listener);
    }
	
	public static void addDepotListEventListener(DepotListCallbackDelegate listener)
	{
		if (_depotListListeners == null)
			_depotListListeners = new Vector<EventFiringSource.DepotListCallbackDelegate>();
		
		_depotListListeners.addElement(listener);
    }
	
	public static void addAssetListEventListener(AssetListCallbackDelegate listener)
	{
		if (_assetListListeners == null)
			_assetListListeners = new Vector<EventFiringSource.AssetListCallbackDelegate>();
		
		_assetListListeners.addElement(listener);
    }
	
	public static void addAssetUpdateEventListener(AssetUpdateCallbackDelegate listener)
	{
		if (_assetUpdateListeners == null)
			_assetUpdateListeners = new Vector<EventFiringSource.AssetUpdateCallbackDelegate>();
		
		_assetUpdateListeners.addElement(listener);
    }
	
	public static void addImmobEventListener(ImmobCallbackDelegate listener)
	{
		if (_immobListeners == null)
			_immobListeners = new Vector<EventFiringSource.ImmobCallbackDelegate>();
		
		_immobListeners.addElement(listener);
    }
	
	public static void addAssetTrailListener(AssetTrailCallbackDelegate listener)
	{
		if (_assetTrailListeners == null)
			_assetTrailListeners = new Vector<EventFiringSource.AssetTrailCallbackDelegate>();
		
		_assetTrailListeners.addElement(listener);
    }

	public static void addDistanceToPostcodeEventListener(
			DistanceToPostcodeCallbackDelegate listener)
	{
		if (_distanceToPostcodeListeners == null)
			_distanceToPostcodeListeners = new Vector<EventFiringSource.DistanceToPostcodeCallbackDelegate>();
		
		_distanceToPostcodeListeners.addElement(listener);		
	}

	public static void addDriverListUpdateEventListener(
			DriverListUpdateCallbackDelegate listener)
	{
		if (_driverListUpdateListeners == null)
			_driverListUpdateListeners = new Vector<EventFiringSource.DriverListUpdateCallbackDelegate>();
		
		_driverListUpdateListeners.addElement(listener);
	}

	public static void addOptionsEventListener(
			OptionsCallbackDelegate listener)
	{
		if (_optionsListeners == null)
			_optionsListeners = new Vector<EventFiringSource.OptionsCallbackDelegate>();
		
		_optionsListeners.addElement(listener);
	}
	
	/**
	 * Invokes listeners synchronously on the calling thread in registration order; if a listener
	 * throws, the loop stops and later listeners miss this reply. Being protected static, it can
	 * be called only from this package or a subclass; other code can only register.
	 */
	protected static void fireAuthenticateEvent(WSAuth o)
	{
		// The null check covers a kind whose add or remove method has never been called; the
		// isEmpty check skips creating the enumeration when there is no one to notify.
		if (_authenticateListeners != null && !_authenticateListeners.isEmpty()) 
		{
            @SuppressWarnings("rawtypes")
			Enumeration e = _authenticateListeners.elements();
            while (e.hasMoreElements()) {
            	AuthenticateCallbackDelegate event = (AuthenticateCallbackDelegate) e.nextElement();
            	event.invoke(o);
            }
        }
	}	
	
	protected static void fireDepotListEvent(WSDepot o)
	{
		if (_depotListListeners != null && !_depotListListeners.isEmpty()) 
		{
            @SuppressWarnings("rawtypes")
			Enumeration e = _depotListListeners.elements();
            while (e.hasMoreElements()) {
            	DepotListCallbackDelegate event = (DepotListCallbackDelegate) e.nextElement();
            	event.invoke(o);
            }
        }
	}
	
	protected static void fireAssetListEvent(WSAsset o)
	{
		if (_assetListListeners != null && !_assetListListeners.isEmpty()) 
		{
            @SuppressWarnings("rawtypes")
			Enumeration e = _assetListListeners.elements();
            while (e.hasMoreElements()) {
            	AssetListCallbackDelegate event = (AssetListCallbackDelegate) e.nextElement();
            	event.invoke(o);
            }
        }
	}
	
	protected static void fireAssetUpdateEvent(WSAssetUpdate o)
	{
		if (_assetUpdateListeners != null && !_assetUpdateListeners.isEmpty()) 
		{
            @SuppressWarnings("rawtypes")
			Enumeration e = _assetUpdateListeners.elements();
            while (e.hasMoreElements()) {
            	AssetUpdateCallbackDelegate event = (AssetUpdateCallbackDelegate) e.nextElement();
            	event.invoke(o);
            }
        }
	}
	
	protected static void fireImmobEvent(WSImmob o)
	{
		if (_immobListeners != null && !_immobListeners.isEmpty()) 
		{
            @SuppressWarnings("rawtypes")
			Enumeration e = _immobListeners.elements();
            while (e.hasMoreElements()) {
            	ImmobCallbackDelegate event = (ImmobCallbackDelegate) e.nextElement();
            	event.invoke(o);
            }
        }
	}
	

	protected static void fireAssetTrailEvent(WSTrail o)
	{
		if (_assetTrailListeners != null && !_assetTrailListeners.isEmpty()) 
		{
            @SuppressWarnings("rawtypes")
			Enumeration e = _assetTrailListeners.elements();
            while (e.hasMoreElements()) {
            	AssetTrailCallbackDelegate event = (AssetTrailCallbackDelegate) e.nextElement();
            	event.invoke(o);
            }
        }
	}

	/**
	 * For a listener registered twice, this calls invoke twice with the same object, once per
	 * entry.
	 */
	protected static void fireDistanceToPostcodeEvent(WSDistanceToPostCode o)
	{
		if (_distanceToPostcodeListeners != null && !_distanceToPostcodeListeners.isEmpty()) 
		{
            @SuppressWarnings("rawtypes")
			Enumeration e = _distanceToPostcodeListeners.elements();
            while (e.hasMoreElements()) {
            	DistanceToPostcodeCallbackDelegate event = (DistanceToPostcodeCallbackDelegate) e.nextElement();
            	event.invoke(o);
            }
        }
	}
	
	protected static void fireDriverListUpdateEvent(WSDrivers o)
	{
		if (_driverListUpdateListeners != null && !_driverListUpdateListeners.isEmpty()) 
		{
            @SuppressWarnings("rawtypes")
			Enumeration e = _driverListUpdateListeners.elements();
            while (e.hasMoreElements()) {
            	DriverListUpdateCallbackDelegate event = (DriverListUpdateCallbackDelegate) e.nextElement();
            	event.invoke(o);
            }
        }
	}
	
	protected static void fireMessagesListUpdateEvent(WSMessages o)
	{
		if (_messageListUpdateListeners != null && !_messageListUpdateListeners.isEmpty()) 
		{
            @SuppressWarnings("rawtypes")
			Enumeration e = _messageListUpdateListeners.elements();
            while (e.hasMoreElements()) {
            	MessagesListUpdateCallbackDelegate event = (MessagesListUpdateCallbackDelegate) e.nextElement();
            	event.invoke(o);
            }
        }
	}
	
	protected static void fireContactsListUpdateEvent(WSContacts o)
	{
		if (_contactsListUpdateListeners != null && !_contactsListUpdateListeners.isEmpty()) 
		{
            @SuppressWarnings("rawtypes")
			Enumeration e = _contactsListUpdateListeners.elements();
            while (e.hasMoreElements()) {
            	ContactsListUpdateCallbackDelegate event = (ContactsListUpdateCallbackDelegate) e.nextElement();
            	event.invoke(o);
            }
        }
	}

	/**
	 * Follows the same null, empty and ordering rules as the other fire methods; an options reply
	 * fired before any addOptionsEventListener call reaches no one and is not kept for later
	 * listeners.
	 */
	protected static void fireOptionsEvent(WSOptions o)
	{
		if (_optionsListeners != null && !_optionsListeners.isEmpty()) 
		{
            @SuppressWarnings("rawtypes")
			Enumeration e = _optionsListeners.elements();
            while (e.hasMoreElements()) {
            	OptionsCallbackDelegate event = (OptionsCallbackDelegate) e.nextElement();
            	event.invoke(o);
            }
        }
	}

}
