/*
 * Sends an immobilise or release request for one asset and reports whether the server confirmed
 * it. The constructor fixes the asset ID and the direction. Main sends them with the session token
 * as a GET and reads the XML reply's Row elements for a Result field. It then passes this object
 * to session.DoImmobCallback, where Result gives the outcome. Without a session, Main returns with
 * no callback.
 */
package uk.co.dalronex.amstracking;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

public class WSImmob {

    private boolean privateResult;

    public final boolean getResult() {
        return privateResult;
    }

    public final void setResult(boolean value) {
        privateResult = value;
    }

    private int privateAssetID;

    public final int getAssetID() {
        return privateAssetID;
    }

    public final void setAssetID(int value) {
        privateAssetID = value;
    }

    private boolean privateImmobNow;

    public final boolean getImmobNow() {
        return privateImmobNow;
    }

    public final void setImmobNow(boolean value) {
        privateImmobNow = value;
    }

    /**
     * Holds 1 when the last Result element read was exactly "True", otherwise 0. It starts at 0
     * and Main does not reset it, so on a reused instance an earlier run's value remains until a
     * Result element is read.
     */
    private int privateGotResult;
    public final int getGotResult() {
        return privateGotResult;
    }
    public final void setGotResult(int value) {
        privateGotResult = value;
    }

    public WSImmob(int _asset_id, boolean _immobNow) {

        setResult(false);
        setAssetID(_asset_id);
        setImmobNow(_immobNow);

    }

    public final void Main() {

        setResult(false);

        PCSession session = PCSession.GetSession();
        if (session == null)
            return;

        try {
            RestClient client = new RestClient("https://live.vehiclehub.example/data2014/data2014.asmx/HandleImmobolise");
            client.AddParam("Token", session.getToken());
            // Boxing and toString turn the ID into its decimal text; for example, 42 becomes "42".
            client.AddParam("AssetID", Integer.valueOf(this.getAssetID()).toString());
            // Sends "1" for true and "0" for false.
            client.AddParam("Action", this.getImmobNow() ? "1" : "0");
            try {
                // A failed request is only logged; parsing still runs, and any error from it
                // reaches the outer catch.
                client.Execute(RestClient.RequestMethod.GET);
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
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG)
                                continue;

                            String name2 = parser.getName();
                            switch(name2) {
                                case "Result":
                                    parser.require(XmlPullParser.START_TAG, null, "Result");
                                    // The comparison is case-sensitive, so "true" or "TRUE" count
                                    // as 0, and each later Result element overwrites the earlier
                                    // one.
                                    this.setGotResult(XmlParser.readText(parser).equals("True") ? 1 : 0);
                                    parser.require(XmlPullParser.END_TAG, null, "Result");
                                    break;
                                default:
                                    XmlParser.skip(parser);
                                    break;
                            }

                        }

                    } else {
                        XmlParser.skip(parser);
                    }
                }

                // A reply with no Row or no Result element leaves GotResult at its prior value, so
                // Result is true only when a "True" was seen.
                if (getGotResult() == 0) { //no point
                    setResult(false);
                    session.DoImmobCallback(this);
                } else {
                    setResult(true);
                    session.DoImmobCallback(this);
                }

            } finally {
                //Close stream!
                client.getInputStream().close();
            }

        } catch (Exception except) {
            // Any exception, a stream or parse failure included, yields Result false and still
            // calls the callback.
            except.printStackTrace();
            setResult(false);
            session.DoImmobCallback(this);
        }

    }
}
