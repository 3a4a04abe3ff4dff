/*
 * Shows a chat thread as a scrolling list of speech bubbles, lets the user send a message, and
 * refreshes the thread from the session every ten seconds. Four static parallel lists hold, per
 * message, a side flag, the text, a timestamp and a sender name. onCreate, the send button and
 * DidGetMessages all read or replace these lists and wrap them in a fresh
 * BubbleListViewArrayAdapter. A static Handler drives the polling: onCreate schedules
 * updateMessages, each run reschedules itself, and onDestroy cancels all pending runs.
 */
package uk.co.dalronex.amstracking;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ANViewChat extends Activity {

    /**
     * Static, so the polling schedule is not tied to one activity instance; onDestroy is where its
     * queue gets emptied.
     */
    private static Handler syncHandler = new Handler();
    /**
     * Rebuilt in each onCreate to capture the newest activity. updateMessages both removes and
     * reposts this exact object, so the field must still hold the instance that was posted.
     */
    private static Runnable updateMessages;

    /**
     * The four lists are parallel: index i in each one describes the same message. Every add or
     * reverse must touch all of them alike, or the adapter pairs the wrong text, side and label.
     */
    private static List<Boolean> lstLefts = new ArrayList<Boolean>();
    private static List<String> lstMessages = new ArrayList<String>();
    private static List<String> lstTimestamps = new ArrayList<String>();
    private static List<String> lstNames = new ArrayList<String>();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this runs before
        // the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        RelativeLayout container = (RelativeLayout) getLayoutInflater().inflate(R.layout.anviewchat, null);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(container);

        updateMessages = new Runnable() {
            public void run() {
                updateMessages(ANViewChat.this);
            }
        };

        try {
            final ListView lvMessagesList = (ListView) findViewById(R.id.lvContent);
            final EditText editText1 = (EditText) findViewById(R.id.editText1);
            Button btnBack = (Button) findViewById(R.id.btnBack);
            Button btnSend = (Button) findViewById(R.id.btnSend);

            if (btnBack != null) {
                Button.OnClickListener btnBackTapListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        btnBack_Click();
                    }
                };
                btnBack.setOnClickListener(btnBackTapListener);
            }

            lvMessagesList.setDivider(null);

            // Fresh lists here drop anything an earlier instance left in the static fields before
            // the session's messages are loaded below.
            lstLefts = new ArrayList<Boolean>();
            lstMessages = new ArrayList<String>();
            lstTimestamps = new ArrayList<String>();
            lstNames = new ArrayList<String>();

            Button.OnClickListener btnSendTapListener = new Button.OnClickListener() {
                public void onClick(View v) {
                    // The text is read on the UI thread at tap time, and the background thread
                    // only uses this captured copy.
                    final String message = editText1.getText().toString();
                    // The send request runs on its own thread, and its result is handled back on
                    // the UI thread through runOnUiThread.
                    Thread mthread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                final WSSendMessage ws = new WSSendMessage();
                                ws.Main(ANViewChat.this, message);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // An unsent message keeps its text in the field for another try.
                                        if (!ws.getResult()) {
                                            Toast.makeText(ANViewChat.this, "No Internet Access.", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // A sent message gets a false flag, which the adapter
                                        // draws as a right-aligned green bubble labelled You. Only
                                        // the flag and the text are appended here; the timestamp
                                        // and name lists are refilled on the next refresh.
                                        lstLefts.add(false);
                                        lstMessages.add(message);
                                        BubbleListViewArrayAdapter adapter = new BubbleListViewArrayAdapter(ANViewChat.this, lstLefts, lstMessages, lstTimestamps, lstNames);
                                        lvMessagesList.setAdapter(adapter);
                                        // Selecting count minus one scrolls to the last bubble.
                                        // For example, with 5 messages, row 4 is selected.
                                        lvMessagesList.setSelection(adapter.getCount() - 1);
                                        editText1.setText("");
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    mthread.start();
                    // Posted right after the thread starts, this scroll does not wait for the send
                    // to finish and uses the lists as they stand at that moment.
                    lvMessagesList.post(new Runnable() {
                        public void run() {
                            BubbleListViewArrayAdapter adapter = new BubbleListViewArrayAdapter(ANViewChat.this, lstLefts, lstMessages, lstTimestamps, lstNames);
                            lvMessagesList.setSelection(adapter.getCount() - 1);
                        }
                    });
                }
            };
            btnSend.setOnClickListener(btnSendTapListener);

            // Each session entry is cast to PCMessages. An outgoing value of exactly 1 gives a
            // true flag, and any other value gives false.
            for(Object o : PCSession.GetSession().getMessages()) {
                PCMessages m = (PCMessages)o;
                lstLefts.add(m.getOutgoing() == 1);
                lstMessages.add(m.getMessage());
                lstTimestamps.add(m.getDateTimeReceived());
                lstNames.add(m.getName());
            }

            // Reversing all four lists together flips the session's order while keeping their
            // indexes aligned; the list is then scrolled to its final entry.
            Collections.reverse(lstLefts);
            Collections.reverse(lstMessages);
            Collections.reverse(lstTimestamps);
            Collections.reverse(lstNames);

            final BubbleListViewArrayAdapter adapter = new BubbleListViewArrayAdapter(this, lstLefts, lstMessages, lstTimestamps, lstNames);
            runOnUiThread(new Runnable() {
                public void run() {
                    lvMessagesList.setAdapter(adapter);

                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);

                    // The list height is the display height minus 128 pixels. For example, a
                    // display 1920 pixels tall gives a list 1792 pixels tall.
                    RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (size.y - 128));
                    lvMessagesList.setLayoutParams(layoutparams);

                    // The selection is posted so it runs after the list has taken its new adapter
                    // and layout parameters.
                    lvMessagesList.post(new Runnable() {
                        public void run() {
                            lvMessagesList.setSelection(adapter.getCount() - 1);
                        }
                    });
                }
            });
            // The first refresh fires 10000 ms after creation, and updateMessages keeps the cycle
            // going from there.
            syncHandler.postDelayed(updateMessages, 10000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Passing null removes every pending callback and message on the shared handler, which
        // stops the ten-second refresh loop.
        syncHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Returns to the asset list by starting it anew and finishing this activity.
     */
    private void btnBack_Click() {
        Intent lst = new Intent(ANViewChat.this, ANViewAssetList.class);
        startActivity(lst);
        finish();
    }

    /**
     * Cancels any queued run before fetching, then reposts one, so only a single refresh stays
     * pending even if this is called early. The session's message list is emptied before the
     * request, and DidGetMessages reads it again when the MessagesList callback fires.
     */
    private static void updateMessages(final Activity context) {
        syncHandler.removeCallbacks(updateMessages);
        PCSession session = PCSession.GetSession();
        session.setMessages(new ArrayList<PCMessages>());
        session.MessagesList(new EventFiringSource.MessagesListUpdateCallbackDelegate() {
            public void invoke(WSMessages sender) {
                DidGetMessages(sender, context);
            }
        }, context, context);
        syncHandler.postDelayed(updateMessages, 10000);
    }

    /**
     * Rebuilds the four static lists from the session's messages in the same reversed order as
     * onCreate, then swaps a new adapter into the list found through context. The view work goes
     * through runOnUiThread, so it happens on the UI thread whichever thread invokes this
     * callback.
     */
    public static void DidGetMessages(WSMessages ws, final Activity context) {
        lstLefts = new ArrayList<Boolean>();
        lstMessages = new ArrayList<String>();
        lstTimestamps = new ArrayList<String>();
        lstNames = new ArrayList<String>();

        for(Object o : PCSession.GetSession().getMessages()) {
            PCMessages m = (PCMessages)o;
            lstLefts.add(m.getOutgoing() == 1);
            lstMessages.add(m.getMessage());
            lstTimestamps.add(m.getDateTimeReceived());
            lstNames.add(m.getName());
        }

        Collections.reverse(lstLefts);
        Collections.reverse(lstMessages);
        Collections.reverse(lstTimestamps);
        Collections.reverse(lstNames);

        final ListView lvMessagesList = (ListView) context.findViewById(R.id.lvContent);
        final BubbleListViewArrayAdapter adapter = new BubbleListViewArrayAdapter(context, lstLefts, lstMessages, lstTimestamps, lstNames);
        context.runOnUiThread(new Runnable() {
            public void run() {
                // The list stays invisible while its adapter is replaced and scrolled to the last
                // row, and only then is shown again.
                lvMessagesList.setVisibility(View.INVISIBLE);
                lvMessagesList.setAdapter(adapter);
                lvMessagesList.setSelection(adapter.getCount() - 1);
                lvMessagesList.setVisibility(View.VISIBLE);
            }
        });
    }
}
