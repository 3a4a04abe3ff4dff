/*
 * Links a messaging registration ID to the contact stored in the default shared preferences. It
 * posts both, with the session token, to a web service. Main parses the XML reply and sets Result
 * true as soon as any Row holds a Result element, whatever its text. It then returns itself so the
 * caller can read getResult; with no session it returns null instead. No callback is made.
 */
package uk.co.dalronex.amstracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

public class WSLinkContact {

    private boolean privateResult;

    public final boolean getResult() {
        return privateResult;
    }

    public final void setResult(boolean value) {
        privateResult = value;
    }

    public final WSLinkContact Main(Context context, String gcm) {

        setResult(false);

        PCSession session = PCSession.GetSession();
        if (session == null)
            return null;

        try {
           RestClient client = new RestClient("https://ws.trackerapi.example/data2014_admin/WSDataProvider.asmx/AMS_GCM_Link_Contact");
           client.AddParam("Token", session.getToken());
           client.AddParam("gcm", gcm);

           //Comes from our preferences - default contact #!
           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
           // When no contactId is stored, the string "0" is sent.
           client.AddParam("contactId", prefs.getString("contactId", "0"));

           client.AddParam("Mode", "0");

           try {
               // Errors are logged and parsing proceeds anyway; a failure there is handled by the
               // outer catch.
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

                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG)
                                continue;

                            String name2 = parser.getName();
                            if (name2.equals("Result")) {
                                parser.require(XmlPullParser.START_TAG, null, "Result");
                                // The text is read only to move the parser to the closing tag; its
                                // value, for example "False", does not change the outcome.
                                XmlParser.readText(parser); //if we care...
                                setResult(true);
                                parser.require(XmlPullParser.END_TAG, null, "Result");
                            } else {
                                XmlParser.skip(parser);
                            }
                        }

                    } else {
                        XmlParser.skip(parser);
                    }
                }

            } finally {
                //Close stream!
                client.getInputStream().close();
            }

        } catch (Exception except) {
            except.printStackTrace();
            // Clears a Result already set to true if the failure comes after a Result element was
            // read, such as when closing the stream throws.
            setResult(false);
        }

        // Returned on success and failure alike, so null from this method means only that there
        // was no session.
        return this;
    }

}
