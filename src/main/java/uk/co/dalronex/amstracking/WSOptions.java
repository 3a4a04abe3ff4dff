/*
 * Asks a web service for the customer's enabled options and records on the session whether an
 * IMMOBILIZE option is present. Main clears the session's GotImmob flag first, then walks the XML
 * reply's Row elements. It sets the flag when any OptionCode equals IMMOBILIZE, then passes this
 * object to session.DoOptionsCallback. Without a session, Main returns without touching the flag
 * or calling back.
 */
package uk.co.dalronex.amstracking;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

public class WSOptions {

    private boolean privateResult;

    public final boolean getResult() {
        return privateResult;
    }
    public final void setResult(boolean value) {
        privateResult = value;
    }

    public WSOptions() {

    }

    public final void Main() {

        setResult(false);

        PCSession session = PCSession.GetSession();
        if (session == null)
            return;

        // Cleared before the request, so a reply without the option, or a failed one, leaves it
        // false rather than stale from an earlier run.
        session.setGotImmob(false);

        try {

            RestClient client = new RestClient("https://live.vehiclehub.example/data2014/data2014.asmx/Get_Customer_Options");
            client.AddParam("Token", session.getToken());
            client.AddParam("XMLType", "0");
            try {
                // Errors are only logged; parsing still runs, and anything it throws is handled by
                // the outer catch.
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

                        //As many as you like - go through them...
                        parser.require(XmlPullParser.START_TAG, null, "Row");
                        new PCAsset();
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG)
                                continue;

                            String name2 = parser.getName();
                            if (name2.equals("OptionCode"))
                            {
                                parser.require(XmlPullParser.START_TAG, null, "OptionCode");
                                String option_code = XmlParser.readText(parser);
                                // Uses an exact, case-sensitive match; once set true, the flag
                                // stays true for the rest of the reply, whatever other codes
                                // follow.
                                if (option_code.equals("IMMOBILIZE"))
                                    session.setGotImmob(true);
                                parser.require(XmlPullParser.END_TAG, null, "OptionCode");
                            } else {
                                XmlParser.skip(parser);
                            }
                        }

                    } else {
                        XmlParser.skip(parser);
                    }
                }

                // Result is true even when the reply holds no rows, since only an exception keeps
                // this line from being reached.
                setResult(true); //Still true - no point sending back if this fails...
                session.DoOptionsCallback(this);

            } finally {
                //Close stream!
                client.getInputStream().close();
            }

        } catch (Exception except) {
            except.printStackTrace();
            setResult(false);
            // GotImmob may already have been set true before the failure, so it can be true while
            // Result is false.
            session.DoOptionsCallback(this);
        }

    }

}
