/*
 * Holds the mutable state of one depot: its id, name, description, coordinates, map Marker and a
 * hidden flag. The constructor starts the strings empty, the numbers at zero, the Marker null and
 * hidden false. getFullName joins the name and description into one label.
 */
package uk.co.dalronex.amstracking;

import com.google.android.gms.maps.model.Marker;

public class PCDepot
{
	private int privateDepotID;
	public final int getDepotID()
	{
		return privateDepotID;
	}
	public final void setDepotID(int value)
	{
		privateDepotID = value;
	}
	private String privateDepotName;
	public final String getDepotName()
	{
		return privateDepotName;
	}
	public final void setDepotName(String value)
	{
		privateDepotName = value;
	}
	private String privateDepotDescription;
	public final String getDepotDescription()
	{
		return privateDepotDescription;
	}
	public final void setDepotDescription(String value)
	{
		privateDepotDescription = value;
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
	 * This is a Boolean object, so setHidden(null) is accepted, and code that unboxes getHidden()
	 * would then throw NullPointerException; the constructor sets it to false.
	 */
	private Boolean privateHidden;
	public final Boolean getHidden()
	{
		return privateHidden;
	}
	public final void setHidden(Boolean value)
	{
		privateHidden = value;
	}
	
	public PCDepot()
	{
		setDepotID(0);
		setDepotName("");
		setDepotDescription("");
		setLatitude(0);
		setLongitude(0);
		settheMarker(null);
		setHidden(false);
	}
	
	/**
	 * For the name "Depot A" with an empty description, this returns "Depot A ()", because the
	 * brackets are added either way.
	 */
	public final String getFullName()
	{
		return getDepotName() + " (" + getDepotDescription() + ")";
	}
}
