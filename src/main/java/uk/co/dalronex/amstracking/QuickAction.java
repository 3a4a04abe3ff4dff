package uk.co.dalronex.amstracking;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup shown by a tapped row, listing its action items with icon and title. A tap on an enabled
 * item closes the popup and tells the listener the item's position in adding order, which also
 * serves as its action id. A disabled item is greyed and does not fire.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context context;
	private final PopupWindow window;
	private final LinearLayout track;
	private OnActionItemClickListener listener;

	public QuickAction(Context context) {
		this.context = context;
		track = new LinearLayout(context);
		track.setOrientation(LinearLayout.VERTICAL);
		track.setBackgroundColor(Color.rgb(48, 48, 48));
		window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup close it.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
	}

	public final void addActionItem(ActionItem action) {
		final int pos = track.getChildCount();
		TextView item = new TextView(context);
		item.setText(action.getTitle());
		item.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
		item.setCompoundDrawablePadding(12);
		item.setPadding(16, 12, 16, 12);
		item.setEnabled(action.getEnabled());
		item.setTextColor(action.getEnabled() ? Color.WHITE : Color.GRAY);
		if (action.getEnabled()) {
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					window.dismiss();
					if (listener != null)
						listener.onItemClick(QuickAction.this, pos, pos);
				}
			});
		}
		track.addView(item);
	}

	public final void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * The popup has one animation, the dialog's: any style but 0 turns it on.
	 */
	public final void setAnimStyle(int animStyle) {
		window.setAnimationStyle(animStyle == 0 ? -1 : android.R.style.Animation_Dialog);
	}

	public final void show(View anchor) {
		window.showAsDropDown(anchor);
	}
}
