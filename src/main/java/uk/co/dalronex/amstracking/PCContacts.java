package uk.co.dalronex.amstracking;

/**
 * A chat contact of the customer, as listed by the contacts request: the id stored as contactId
 * and the name offered in the "Please Select Your Name" dialog.
 */
public class PCContacts {

	private Integer privateId;

	public final Integer getId() {
		return privateId;
	}

	public final void setId(Integer value) {
		privateId = value;
	}

	private String privateName;

	public final String getName() {
		return privateName;
	}

	public final void setName(String value) {
		privateName = value;
	}

	public PCContacts() {
		setId(0);
		setName("");
	}
}
