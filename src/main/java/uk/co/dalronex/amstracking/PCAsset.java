/*
 * Holds the mutable state of one tracked asset: its identity, position, address, movement, driver,
 * immobiliser state, trail points and the map Marker drawn for it. Outside code sets and reads
 * each field through plain getters and setters that do no checks. The constructor gives every
 * field a non-null starting value. StatusLabel turns the status, heading and speed into one line
 * of display text.
 */
package uk.co.dalronex.amstracking;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Date;

public class PCAsset
{
	private int privateAssetID;
	public final int getAssetID()
	{
		return privateAssetID;
	}
	public final void setAssetID(int value)
	{
		privateAssetID = value;
	}
	private String privateAssetReg;
	public final String getAssetReg()
	{
		return privateAssetReg;
	}
	public final void setAssetReg(String value)
	{
		privateAssetReg = value;
	}
	private String privateLocalDate;
	public final String getLocalDate()
	{
		return privateLocalDate;
	}
	public final void setLocalDate(String value)
	{
		privateLocalDate = value;
	}
	/**
	 * The constructor overwrites this epoch initialiser with the current time, so a new asset
	 * reports now, not 1970.
	 */
	private Date privateUtcDate = new Date(0);
	public final Date getUtcDate()
	{
		return privateUtcDate;
	}
	public final void setUtcDate(Date value)
	{
		privateUtcDate = value;
	}
	private int privateFix;
	public final int getFix()
	{
		return privateFix;
	}
	public final void setFix(int value)
	{
		privateFix = value;
	}
	private double privateLongitude;
	public final double getLongitude()
	{
		return privateLongitude;
	}
	public final void setLongitude(double value)
	{
		privateLongitude = value;
	}
	private double privateLatitude;
	public final double getLatitude()
	{
		return privateLatitude;
	}
	public final void setLatitude(double value)
	{
		privateLatitude = value;
	}
	private String privateRoad;
	public final String getRoad()
	{
		return privateRoad;
	}
	public final void setRoad(String value)
	{
		privateRoad = value;
	}
	private String privateStreet;
	public final String getStreet()
	{
		return privateStreet;
	}
	public final void setStreet(String value)
	{
		privateStreet = value;
	}
	private String privateTown;
	public final String getTown()
	{
		return privateTown;
	}
	public final void setTown(String value)
	{
		privateTown = value;
	}
	private String privateCounty;
	public final String getCounty()
	{
		return privateCounty;
	}
	public final void setCounty(String value)
	{
		privateCounty = value;
	}
	private String privateCountry;
	public final String getCountry()
	{
		return privateCountry;
	}
	public final void setCountry(String value)
	{
		privateCountry = value;
	}
	private String privatePostcode;
	public final String getPostcode()
	{
		return privatePostcode;
	}
	public final void setPostcode(String value)
	{
		privatePostcode = value;
	}
	private double privateDistanceToRoad;
	public final double getDistanceToRoad()
	{
		return privateDistanceToRoad;
	}
	public final void setDistanceToRoad(double value)
	{
		privateDistanceToRoad = value;
	}
	private double privateSpeed;
	public final double getSpeed()
	{
		return privateSpeed;
	}
	public final void setSpeed(double value)
	{
		privateSpeed = value;
	}
	private int privateHeading;
	public final int getHeading()
	{
		return privateHeading;
	}
	public final void setHeading(int value)
	{
		privateHeading = value;
	}
	private int privateDepotID;
	public final int getDepotID()
	{
		return privateDepotID;
	}
	public final void setDepotID(int value)
	{
		privateDepotID = value;
	}
	private String privateStatus;
	public final String getStatus()
	{
		return privateStatus;
	}
	public final void setStatus(String value)
	{
		privateStatus = value;
	}
	private String privateDriver;
	public final String getDriver()
	{
		return privateDriver;
	}
	public final void setDriver(String value)
	{
		privateDriver = value;
	}
	private String privateDriverPhone;
	public final String getDriverPhone()
	{
		return privateDriverPhone;
	}
	public final void setDriverPhone(String value)
	{
		privateDriverPhone = value;
	}
	private double privateDistanceToPostcode;
	public final double getDistanceToPostcode()
	{
		return privateDistanceToPostcode;
	}
	public final void setDistanceToPostcode(double value)
	{
		privateDistanceToPostcode = value;
	}
	private boolean privateHasImmobilization;
	public final boolean getHasImmobilization()
	{
		return privateHasImmobilization;
	}
	public final void setHasImmobilization(boolean value)
	{
		privateHasImmobilization = value;
	}
	/**
	 * As with the UTC date, the constructor replaces this epoch value with the current time.
	 */
	private Date privateImmobLastActionDate = new Date(0);
	public final Date getImmobLastActionDate()
	{
		return privateImmobLastActionDate;
	}
	public final void setImmobLastActionDate(Date value)
	{
		privateImmobLastActionDate = value;
	}
	private int privateImmobStatus;
	public final int getImmobStatus()
	{
		return privateImmobStatus;
	}
	public final void setImmobStatus(int value)
	{
		privateImmobStatus = value;
	}
	private String privateImmobStringStatus;
	public final String getImmobStringStatus()
	{
		return privateImmobStringStatus;
	}
	public final void setImmobStringStatus(String value)
	{
		privateImmobStringStatus = value;
	}
	/**
	 * The list is raw, so its element type is set only by the code that fills it; the constructor
	 * starts it as an empty list, not null.
	 */
	private ArrayList privateTrailData;
	@SuppressWarnings("rawtypes")
	public final ArrayList getTrailData()
	{
		return privateTrailData;
	}
	@SuppressWarnings("rawtypes")
	public final void setTrailData(ArrayList value)
	{
		privateTrailData = value;
	}
	/**
	 * Links this asset to its map Marker; it stays null until something assigns one, because the
	 * constructor never sets it.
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
	/**
	 * Strings start as empty rather than null, so StatusLabel's equals call on the status is safe
	 * for a new asset; a later setter call with null still makes it throw.
	 */
	public PCAsset()
	{
		setAssetID(0);
		setAssetReg("");
		setLocalDate("");
		setUtcDate(new Date());
		setFix(0);
		setLongitude(0);
		setLatitude(0);
		setRoad("");
		setStreet("");
		setTown("");
		setCounty("");
		setCountry("");
		setPostcode("");
		setDistanceToRoad(0);
		setSpeed(0);
		setHeading(0);
		setDepotID(0);
		setStatus("");
		setDriver("");
		setDriverPhone("");
		setDistanceToPostcode(0);
		setHasImmobilization(false);
		setImmobLastActionDate(new Date());
		// Unlike the other numeric fields, immobiliser status starts at 2 rather than 0, so code
		// testing for an untouched asset must compare against 2.
		setImmobStatus(2);
		setImmobStringStatus("");
		setTrailData(new ArrayList());
	}
	
	/**
	 * Builds direction text only when the status is exactly "Moving " with its trailing space; any
	 * other status, including "Moving" without the space, is returned unchanged.
	 */
	public final String StatusLabel()
	{
		String heading;
		
		if (getStatus().equals("Moving "))
		{
			heading = "";
			
			// The eight checks split headings into 45-degree sectors centred on the compass
			// points. The seven ranges from 23 to 337 are contiguous, and North takes everything
			// else, so every int matches exactly one sector and heading is never left empty; for
			// example, 100 gives East, while 400 and -10 both give North.
			if (getHeading() >= 338 || getHeading() <= 22) heading = "North";
			if (getHeading() >= 23 && getHeading() <= 67) heading = "North East";
			if (getHeading() >= 68 && getHeading() <= 112) heading = "East";
			if (getHeading() >= 113 && getHeading() <= 157) heading = "South East";
			if (getHeading() >= 158 && getHeading() <= 202) heading = "South";
			if (getHeading() >= 203 && getHeading() <= 247) heading = "South West";
			if (getHeading() >= 248 && getHeading() <= 292) heading = "West";
			if (getHeading() >= 293 && getHeading() <= 337) heading = "North West";
			
			// Speeds of 5 or below read "Stationary" even while the status says moving. Heading
			// 100 at speed 42.5 gives "Heading East at 42.5 mph"; a speed of 42 prints as "42.0",
			// because the parsed double is concatenated as a double.
			return getSpeed() <= 5 ? "Stationary" : "Heading " + heading + " at " + Double.parseDouble(String.valueOf(getSpeed())) + " mph"; 
		}
		else
		{
			return getStatus();
		}																																											
	}

}
