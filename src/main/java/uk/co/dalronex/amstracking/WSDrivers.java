/*
 * Fetches the contact list from a web service for the current session and parses the XML reply.
 * Each Row whose ContactType is 1 is appended to the session's driver list as a PCDriver. Main
 * posts the session token, then walks Root, then Row, then each field with a pull parser. It
 * reports back by passing this object to session.DoDriverListCallback, where the Result and
 * NoConnection flags can be read. When there is no session, nothing is sent and no callback is
 * made.
 */
package uk.co.dalronex.amstracking;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

public class WSDrivers {

    /**
     * True after a run only when the session's driver list holds at least one entry once parsing
     * ends.
     */
    private boolean privateResult;
    public final boolean getResult() {
        return privateResult;
    }
    public final void setResult(boolean value) {
        privateResult = value;
    }

    /**
     * Set only in the outer catch, so any exception during setup, parsing or closing marks the run
     * as having no connection, a non-numeric UserID or ContactType included.
     */
    private boolean privateNoConnection;
    public final boolean getNoConnection() {
        return privateNoConnection;
    }
    public final void setNoConnection(boolean value) {
        privateNoConnection = value;
    }

    public WSDrivers() {

    }

    public final void Main() {

        // Both flags are reset so a reused instance does not report an earlier run's outcome.
        setResult(false);
        setNoConnection(false);

        PCSession session = PCSession.GetSession();
        if (session == null)
            return;

        try {
            RestClient client = new RestClient("https://live.vehiclehub.example/data2014/data2014.asmx/Chat_ListContacts");
            client.AddParam("Token", session.getToken());
            client.AddParam("XMLType", "0");
            try {
                // A failed request is only logged here; the code still goes on to parse whatever
                // getInputStream returns, and any error from that reaches the outer handler.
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
                // The loop stops at the first END_TAG at this level, which is Root's, because each
                // Row's inner loop consumes everything up to and including its own end tag.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                        continue;

                    String name = parser.getName();
                    if (name.equals("Row")) {

                        //As many as you like - go through them...
                        parser.require(XmlPullParser.START_TAG, null, "Row");
                        PCDriver driver = new PCDriver();
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG)
                                continue;

                            String name2 = parser.getName();
                            if (name2.equals("UserID")) {
                                parser.require(XmlPullParser.START_TAG, null, "UserID");
                                // Integer.parseInt throws NumberFormatException on empty or
                                // non-numeric text, which ends parsing and lands in the outer
                                // catch with NoConnection set.
                                driver.setDriverID(Integer.parseInt(XmlParser.readText(parser)));
                                // Confirms that readText left the parser on the closing UserID
                                // tag; a mismatch throws XmlPullParserException.
                                parser.require(XmlPullParser.END_TAG, null, "UserID");
                            } else if (name2.equals("Forename")) {
                                parser.require(XmlPullParser.START_TAG, null, "Forename");
                                driver.setDriverForename(XmlParser.readText(parser));
                                parser.require(XmlPullParser.END_TAG, null, "Forename");
                            } else if (name2.equals("Surname")) {
                                parser.require(XmlPullParser.START_TAG, null, "Surname");
                                driver.setDriverSurname(XmlParser.readText(parser));
                                parser.require(XmlPullParser.END_TAG, null, "Surname");
                            } else if (name2.equals("ContactType")) {
                                parser.require(XmlPullParser.START_TAG, null, "ContactType");
                                driver.setContactType(Integer.parseInt(XmlParser.readText(parser)));
                                parser.require(XmlPullParser.END_TAG, null, "ContactType");
                            } else {
                                // Unknown fields go to XmlParser.skip so the loop can carry on
                                // with the next sibling.
                                XmlParser.skip(parser);
                            }
                        }

                        //Only contacts of type 1 go into the session's driver list
                        if (driver.getContactType() == 1)
                            session.getDrivers().add(driver);

                    } else {
                        XmlParser.skip(parser);
                    }
                }

                // This method never clears the list; DriverListUpdate empties it before the call.
                if (session.getDrivers().size() == 0) { //no point
                    // Result follows the list size, so a reply whose rows all have another contact
                    // type still gives false; for example, three rows with ContactType 2 add
                    // nothing.
                    setResult(false);
                    session.DoDriverListCallback(this);
                } else {
                    setResult(true);
                    session.DoDriverListCallback(this);
                }

            } finally {
                //Close stream!
                client.getInputStream().close();
            }

        } catch (Exception except) {
            except.printStackTrace();
            setResult(false);
            setNoConnection(true);
            // The callback also runs on failure, with Result false and NoConnection true.
            session.DoDriverListCallback(this);
        }
    }

}
