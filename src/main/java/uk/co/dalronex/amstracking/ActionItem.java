package uk.co.dalronex.amstracking;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: its title, icon and whether it can be tapped.
 */
public class ActionItem {

	private String privateTitle;

	public final String getTitle() {
		return privateTitle;
	}

	public final void setTitle(String value) {
		privateTitle = value;
	}

	private Drawable privateIcon;

	public final Drawable getIcon() {
		return privateIcon;
	}

	public final void setIcon(Drawable value) {
		privateIcon = value;
	}

	private boolean privateEnabled;

	public final boolean getEnabled() {
		return privateEnabled;
	}

	public final void setEnabled(boolean value) {
		privateEnabled = value;
	}

	public ActionItem() {
		setTitle("");
		setEnabled(true);
	}
}
