package uk.co.dalronex.amstracking;

/**
 * One chat message. The date is the server's "yyyy-MM-ddTHH:mm:ss" text, cut by position in
 * BubbleListViewArrayAdapter. Outgoing 1 is a message from the office, shown on the left with the
 * sender's name.
 */
public class PCMessages {

	private String privateDateTimeReceived;

	public final String getDateTimeReceived() {
		return privateDateTimeReceived;
	}

	public final void setDateTimeReceived(String value) {
		privateDateTimeReceived = value;
	}

	private String privateName;

	public final String getName() {
		return privateName;
	}

	public final void setName(String value) {
		privateName = value;
	}

	private String privateMessage;

	public final String getMessage() {
		return privateMessage;
	}

	public final void setMessage(String value) {
		privateMessage = value;
	}

	private int privateOutgoing;

	public final int getOutgoing() {
		return privateOutgoing;
	}

	public final void setOutgoing(int value) {
		privateOutgoing = value;
	}

	public PCMessages() {
		setDateTimeReceived("");
		setName("");
		setMessage("");
		setOutgoing(0);
	}
}
