/*
 * Holds the mutable state of one driver: an id, a forename, a surname and a contact type. Fullname
 * joins the two names into one string.
 */
package uk.co.dalronex.amstracking;

public class PCDriver
{
	
	private int privateDriverID;
	public final int getDriverID()
	{
		return privateDriverID;
	}
	public final void setDriverID(int value)
	{
		privateDriverID = value;
	}
	private String privateDriverForename;
	public final String getDriverForename()
	{
		return privateDriverForename;
	}
	public final void setDriverForename(String value)
	{
		privateDriverForename = value;
	}
	private String privateDriverSurname;
	public final String getDriverSurname()
	{
		return privateDriverSurname;
	}
	public final void setDriverSurname(String value)
	{
		privateDriverSurname = value;
	}
	/**
	 * This is an Integer object, so null can be stored; the constructor boxes 0 into it.
	 */
	private Integer privateContactType;
	public final Integer getContactType()
	{
		return privateContactType;
	}
	public final void setContactType(Integer value)
	{
		privateContactType = value;
	}
	
	public PCDriver()
	{
		setDriverID(0);
		setDriverForename("");
		setDriverSurname("");
		setContactType(0);
	}
	
	/**
	 * Always joins the names with a space, so a forename of "Sam" with an empty surname gives "Sam
	 * " with a trailing space.
	 */
	public final String Fullname()
	{
		return getDriverForename() + " " + getDriverSurname();
	}

}
