/*
 * Builds one chat bubble row per message from parallel lists of side flags, texts, timestamps and
 * names. The row count comes from the messages list handed to ArrayAdapter. getView reads the same
 * position from every list, so the lists must line up index by index.
 */
package uk.co.dalronex.amstracking;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class BubbleListViewArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final List<String> messages;
    private final List<Boolean> lefts;
    private final List<String> timestamp, names;

    public BubbleListViewArrayAdapter(Context context, List<Boolean> lefts, List<String> messages, List<String> timestamp, List<String> names) {
        super(context, R.layout.res_listbubble, messages);
        this.context = context;
        this.lefts = lefts;
        this.messages = messages;
        this.timestamp = timestamp;
        this.names = names;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.res_listbubble, parent, false);

        // Any exception in this block is swallowed, and the row is returned with whatever was set
        // before it. Examples are a timestamp shorter than 16 characters, or a position missing
        // from the flag, timestamp or name lists.
        try {
            RelativeLayout wrapper = (RelativeLayout)rowView.findViewById(R.id.wrapper);
            // A true flag gives a yellow bubble aligned left, with black text and a grey label
            // ending in the sender's name. A false flag gives a green bubble aligned right, with
            // white text and a light grey label ending in You.
            wrapper.setBackgroundResource((lefts.get(position) ? R.drawable.bubble_yellow : R.drawable.bubble_green));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)wrapper.getLayoutParams();
            params.addRule((lefts.get(position) ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT));
            wrapper.setLayoutParams(params);
            TextView textView = (TextView) rowView.findViewById(R.id.tvMessage);
            textView.setText(messages.get(position));

            textView.setTextColor((lefts.get(position) ? Color.BLACK : Color.WHITE));
            TextView textView2 = (TextView) rowView.findViewById(R.id.tvSender);
            textView2.setTextColor((lefts.get(position) ? Color.rgb(136, 136, 136) : Color.LTGRAY));
            // The label joins characters 8–9 of the timestamp, a slash, characters 5–6, a space
            // and characters 11–15, then a dash and either the name or You.
            textView2.setText((lefts.get(position) ? timestamp.get(position).substring(8, 10) + "/" + timestamp.get(position).substring(5, 7) + " " + timestamp.get(position).substring(11, 16) +  " - " + names.get(position) : timestamp.get(position).substring(8, 10) + "/" + timestamp.get(position).substring(5, 7) + " " + timestamp.get(position).substring(11, 16) +   " - You"));

        }
        catch (Exception ex) {

        }

        return rowView;
    }
}
