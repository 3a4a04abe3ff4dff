/*
 * Holds one recorded point of an asset's trail: UTC and local times, fix, coordinates, the event
 * and waypoint it belongs to, address parts, speed, direction and driver, plus a map Marker linked
 * to it. Every field has a plain getter and setter with no checks or conversions, so values are
 * stored exactly as the caller passes them.
 */
package uk.co.dalronex.amstracking;

import com.google.android.gms.maps.model.Marker;

import java.util.Date;

public class TrailHistory {

	/**
	 * Both dates start at the epoch rather than null, so a point whose time was never set reads as
	 * the epoch. The setters keep the Date reference passed in, and the getters hand that same
	 * object back.
	 */
	private Date privateUTCDate = new Date(0);

	public final Date getUTCDate() {
		return privateUTCDate;
	}

	public final void setUTCDate(Date value) {
		privateUTCDate = value;
	}

	private Date privateLocalDate = new Date(0);

	public final Date getLocalDate() {
		return privateLocalDate;
	}

	public final void setLocalDate(Date value) {
		privateLocalDate = value;
	}

	private int privateFix;

	public final int getFix() {
		return privateFix;
	}

	public final void setFix(int value) {
		privateFix = value;
	}

	/**
	 * Longitude and latitude are raw doubles with no range check. They read 0.0 until set.
	 */
	private double privateLongitude;

	public final double getLongitude() {
		return privateLongitude;
	}

	public final void setLongitude(double value) {
		privateLongitude = value;
	}

	private double privateLatitude;

	public final double getLatitude() {
		return privateLatitude;
	}

	public final void setLatitude(double value) {
		privateLatitude = value;
	}

	private int privateEventID;

	public final int getEventID() {
		return privateEventID;
	}

	public final void setEventID(int value) {
		privateEventID = value;
	}

	/**
	 * Unlike the dates, the string fields start as null until their setters are called.
	 */
	private String privateEventName;

	public final String getEventName() {
		return privateEventName;
	}

	public final void setEventName(String value) {
		privateEventName = value;
	}

	private String privateRoad;

	public final String getRoad() {
		return privateRoad;
	}

	public final void setRoad(String value) {
		privateRoad = value;
	}

	private String privateStreet;

	public final String getStreet() {
		return privateStreet;
	}

	public final void setStreet(String value) {
		privateStreet = value;
	}

	private String privateTown;

	public final String getTown() {
		return privateTown;
	}

	public final void setTown(String value) {
		privateTown = value;
	}

	private String privateCounty;

	public final String getCounty() {
		return privateCounty;
	}

	public final void setCounty(String value) {
		privateCounty = value;
	}

	private String privateCountry;

	public final String getCountry() {
		return privateCountry;
	}

	public final void setCountry(String value) {
		privateCountry = value;
	}

	private String privatePostcode;

	public final String getPostcode() {
		return privatePostcode;
	}

	public final void setPostcode(String value) {
		privatePostcode = value;
	}

	private double privateSpeed;

	public final double getSpeed() {
		return privateSpeed;
	}

	public final void setSpeed(double value) {
		privateSpeed = value;
	}

	private String privateDirection;

	public final String getDirection() {
		return privateDirection;
	}

	public final void setDirection(String value) {
		privateDirection = value;
	}

	private String privateDriver;

	public final String getDriver() {
		return privateDriver;
	}

	public final void setDriver(String value) {
		privateDriver = value;
	}

	private int privateWaypointID;

	public final int getWaypointID() {
		return privateWaypointID;
	}

	public final void setWaypointID(int value) {
		privateWaypointID = value;
	}

	private String privateWaypointName;

	public final String getWaypointName() {
		return privateWaypointName;
	}

	public final void setWaypointName(String value) {
		privateWaypointName = value;
	}

	/**
	 * Null until settheMarker is called. Holds a maps-library Marker by reference, linking this
	 * point to that one marker object.
	 */
	private Marker privatetheMarker;
    public final Marker gettheMarker()
    {
       return privatetheMarker;
    }
    public final void settheMarker(Marker value)
    {
       privatetheMarker = value;
    }
		
}
