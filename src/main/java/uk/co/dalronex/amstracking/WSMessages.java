/*
 * Downloads the message list for the contact ID held in the default shared preferences. Each Row
 * of the XML reply is appended to the session's message list as a PCMessages object. Main posts
 * the token, contactId and Mode, then walks Root, Row and field elements with a pull parser. It
 * passes this object to session.DoMessagesListCallback, with Result and NoConnection describing
 * the outcome. Without a session, nothing is sent and no callback is made.
 */
package uk.co.dalronex.amstracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

public class WSMessages {

    private boolean privateResult;

    public final boolean getResult() {
        return privateResult;
    }

    public final void setResult(boolean value) {
        privateResult = value;
    }

    /**
     * Set only by the outer catch, so it also becomes true for failures unrelated to the network,
     * such as a non-numeric outgoing value.
     */
    private boolean privateNoConnection;

    public final boolean getNoConnection() {
        return privateNoConnection;
    }

    public final void setNoConnection(boolean value) {
        privateNoConnection = value;
    }

    public final void Main(Context context) {

        // Cleared first so a second call on the same instance starts from false.
        setResult(false);
        setNoConnection(false);

        PCSession session = PCSession.GetSession();
        if (session == null)
            return;

        try {
            RestClient client = new RestClient("https://ws.trackerapi.example/data2014_admin/WSDataProvider.asmx/AMS_GCM_Fetch_Messages");
            client.AddParam("Token", session.getToken());

            //Contact ID
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Falls back to "0", as the link and send calls do for the same preference key.
            client.AddParam("contactId", prefs.getString("contactId", "0"));

            client.AddParam("Mode", "0");
            try {
                // Failures are only logged; the code still tries to parse the stream, and errors
                // from that go to the outer catch.
                client.Execute(RestClient.RequestMethod.POST);
            } catch (Exception except) {
                except.printStackTrace();
            }


            //XML Time!
            try
            {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(client.getInputStream(), null);
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "Root");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                        continue;

                    String name = parser.getName();
                    if (name.equals("Row")) {

                        parser.require(XmlPullParser.START_TAG, null, "Row");
                        PCMessages msg = new PCMessages();

                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG)
                                continue;

                            String name2 = parser.getName();
                            if (name2.equals("datetimeReceived")) {
                                parser.require(XmlPullParser.START_TAG, null, "datetimeReceived");
                                // The date is kept as the raw string the server sent; nothing here
                                // parses it.
                                msg.setDateTimeReceived(XmlParser.readText(parser));
                                parser.require(XmlPullParser.END_TAG, null, "datetimeReceived");
                            } else if (name2.equals("NAME")) {
                                parser.require(XmlPullParser.START_TAG, null, "NAME");
                                msg.setName(XmlParser.readText(parser));
                                parser.require(XmlPullParser.END_TAG, null, "NAME");
                            } else if (name2.equals("message")) {
                                parser.require(XmlPullParser.START_TAG, null, "message");
                                msg.setMessage(XmlParser.readText(parser));
                                parser.require(XmlPullParser.END_TAG, null, "message");
                            } else if (name2.equals("outgoing")) {
                                parser.require(XmlPullParser.START_TAG, null, "outgoing");
                                // Integer.parseInt throws on empty or non-numeric text, which
                                // abandons the rest of the reply; rows already appended stay in
                                // the session list.
                                msg.setOutgoing(Integer.parseInt(XmlParser.readText(parser)));
                                parser.require(XmlPullParser.END_TAG, null, "outgoing");
                            } else {
                                XmlParser.skip(parser);
                            }

                        }

                        // Every Row adds one message, even one with no recognised fields, whose
                        // values then stay as PCMessages starts them.
                        session.getMessages().add(msg); //append this message

                    } else {
                        XmlParser.skip(parser);
                    }
                }

                // The list is not cleared here, so the count includes any messages already in it;
                // for example, two earlier entries and an empty reply still give Result true.
                if (session.getMessages().size() == 0) { //no point
                    setResult(false);
                    session.DoMessagesListCallback(this);
                } else {
                    setResult(true);
                    session.DoMessagesListCallback(this);
                }

            } finally {
                //Close stream!
                client.getInputStream().close();
            }

        } catch (Exception except) {
            except.printStackTrace();
            setResult(false);
            setNoConnection(true);
            // Called on failure too, with Result false and NoConnection true, so the listener can
            // tell a failed fetch from an empty one.
            session.DoMessagesListCallback(this);
        }

    }

}
