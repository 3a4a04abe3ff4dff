/*
 * Fetches one asset's position trail for the hour before a given moment from a remote service,
 * parses the XML reply into TrailHistory points and adds them to that asset in the current
 * PCSession. The constructor fixes the asset and the time window, then Main does all the work on
 * the calling thread: it builds the request, reads the reply with a pull parser, keeps only rows
 * whose Fix is above 1, and reports through session.DoAssetTrailCallback(this). The callback
 * receiver reads getResult and getTrailData from this object, so both are set before each
 * callback. Main must be called after construction, because the window is only computed there.
 */
package uk.co.dalronex.amstracking;

import android.util.Xml;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds one request's inputs (asset and window) and its outputs (result flag and parsed points),
 * so the same object is handed back to the session as the outcome.
 */
public class WSTrail {

    /**
     * False from construction until Main parses a reply and finds the session holding at least one
     * asset.
     */
    private boolean privateResult;
    /**
     * * Success or failure *
     */
    public final boolean getResult() {
        return privateResult;
    }
    public final void setResult(boolean value) {
        privateResult = value;
    }

    private int privateAssetID;
    /** ID of Asset to get the trail for */
    public final int getAssetID() {
        return privateAssetID;
    }
    public final void setAssetID(int value) {
        privateAssetID = value;
    }

    /**
     * The window runs backwards from _startDate: for 10:30 the end date becomes 09:30, so the
     * "end" is the earlier instant, and Main swaps the two when it builds the request.
     */
    public WSTrail(int _asset_id, Date _startDate) {
        setAssetID(_asset_id);
        setStartDate(_startDate);
        setResult(false);

        // The hour is subtracted on a UTC calendar, which has no daylight-saving shifts, so the
        // end date is always exactly 3600 seconds before the start date.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(_startDate);
        setStartDate(_startDate);
        cal.add(Calendar.HOUR_OF_DAY, -1);
        setEndDate(cal.getTime());
    }

    /**
     * The epoch default is replaced by the constructor, so it is only seen if a setter later
     * passes it in.
     */
    private Date privateStartDate = new Date(0);
    /** Date to Start Search */
    public final Date getStartDate() {
        return privateStartDate;
    }
    public final void setStartDate(Date value) {
        privateStartDate = value;
    }

    private Date privateEndDate = new Date(0);
    /** Date to stop search */
    public final Date getEndDate() {
        return privateEndDate;
    }
    public final void setEndDate(Date value) {
        privateEndDate = value;
    }

    /**
     * Stays null until a successful Main, which fills it with the TrailHistory objects kept from
     * the reply.
     */
    private ArrayList privateTrailData;
    public final ArrayList getTrailData() {
        return privateTrailData;
    }
    public final void setTrailData(ArrayList value) {
        privateTrailData = value;
    }

    /**
     * Reports through the callback on every path once a session exists, whether it succeeds or
     * fails; with no session it returns silently and leaves the result false.
     */
    public final void Main() {

        // Reset first so that a repeated call which fails part way reports failure rather than an
        // earlier success.
        setResult(false);

        PCSession session = PCSession.GetSession();
        if (session != null) {
            PCAsset asset = session.AssetWithID(getAssetID());

            String sDateStart = "";
            String sDateEnd = "";
            // Date_Start is built from the end date, which the constructor made the earlier
            // instant, so the request asks for the hour up to the start date; fields go year,
            // month, day, hour, minute, second, joined with '-', ' ' and ':'.
            sDateStart = DotNetToJavaDateHelper.datePart(Calendar.YEAR, getEndDate()) + "-" + DotNetToJavaDateHelper.addLeadingZeros(DotNetToJavaDateHelper.datePart(Calendar.MONTH, getEndDate()), 2) + "-" + DotNetToJavaDateHelper.addLeadingZeros(DotNetToJavaDateHelper.datePart(Calendar.DAY_OF_MONTH, getEndDate()), 2) + " " + DotNetToJavaDateHelper.addLeadingZeros(DotNetToJavaDateHelper.datePart(Calendar.HOUR_OF_DAY, getEndDate()), 2) + ":" + DotNetToJavaDateHelper.addLeadingZeros(DotNetToJavaDateHelper.datePart(Calendar.MINUTE, getEndDate()), 2) + ":" + DotNetToJavaDateHelper.addLeadingZeros(DotNetToJavaDateHelper.datePart(Calendar.SECOND, getEndDate()), 2);
            // Date_End comes from the start date, the later bound of the window, in the same field
            // order and separators.
            sDateEnd = DotNetToJavaDateHelper.datePart(Calendar.YEAR, getStartDate()) + "-" + DotNetToJavaDateHelper.addLeadingZeros(DotNetToJavaDateHelper.datePart(Calendar.MONTH, getStartDate()), 2) + "-" + DotNetToJavaDateHelper.addLeadingZeros(DotNetToJavaDateHelper.datePart(Calendar.DAY_OF_MONTH, getStartDate()), 2) + " " + DotNetToJavaDateHelper.addLeadingZeros(DotNetToJavaDateHelper.datePart(Calendar.HOUR_OF_DAY, getStartDate()), 2) + ":" + DotNetToJavaDateHelper.addLeadingZeros(DotNetToJavaDateHelper.datePart(Calendar.MINUTE, getStartDate()), 2) + ":" + DotNetToJavaDateHelper.addLeadingZeros(DotNetToJavaDateHelper.datePart(Calendar.SECOND, getStartDate()), 2);

            // Declared outside the loops and replaced with a new object for each Row.
            TrailHistory t;
            //create an array list to contain all the trail data points for this asset for the time period
            ArrayList _trailList = new ArrayList();

            RestClient client = null;
            try {
                client = new RestClient("https://live.fleet-service.example/data2014/data2014.asmx/Get_Asset_Trail");

                client.AddParam("Token", session.getToken());
                // The asset ID is sent as its decimal text.
                client.AddParam("asset_ID", Integer.valueOf(getAssetID()).toString());
                client.AddParam("Date_Start", sDateStart);
                client.AddParam("Date_End", sDateEnd);
                client.AddParam("XMLType", "0");

                try {
                    // A failed request is only printed here; the read of the input stream below
                    // then decides the outcome, and an exception there reaches the outer catch and
                    // reports failure.
                    client.Execute(RestClient.RequestMethod.POST);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // With namespace processing off, every require below can pass null for the
                    // namespace and match on plain element names.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(client.getInputStream(), null);
                    parser.nextTag();
                    // A reply whose first element is not Root throws here, which ends in the
                    // failure callback.
                    parser.require(XmlPullParser.START_TAG, null, "Root");
                    // Each child of Root is either read to its own end tag or skipped whole, so
                    // the first END_TAG met at this level is Root's own and ends the loop.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }

                        String name = parser.getName();

                        if (name.equals("Row")) {
                            parser.require(XmlPullParser.START_TAG, null, "Row");
                            // A fresh point per Row keeps fields from one row out of the next when
                            // a row leaves some elements out.
                            t = new TrailHistory();//get a new event per <Row>

                            // Ends at the closing Row tag; each case reads its element's text and
                            // then requires the matching end tag, so the parser is back at Row
                            // level before the next field.
                            while (parser.next() != XmlPullParser.END_TAG) {

                                if (parser.getEventType() != XmlPullParser.START_TAG) {
                                    continue;
                                }
                                name = parser.getName();

                                // Field order inside a Row does not matter; a field given twice
                                // keeps its last value.
                                switch (name) {
                                    case "datetimeLocalType":
                                        parser.require(XmlPullParser.START_TAG, null, "datetimeLocalType");
                                        String datetimeLocalType = XmlParser.readText(parser);

                                        //work out the fix time and how to parse it
                                        //the time comes before '#', the day/month order after it
                                        Date dt;
                                        // The value is the time, then '#', then the day/month
                                        // order. Any order other than exactly "MM/DD" is read day
                                        // first. A value without '#' throws here, which abandons
                                        // the whole trail and reports failure.
                                        // The text carries no year, so the current one is parsed
                                        // with it, and 29 February stays itself. "03/15
                                        // 10:20:00#MM/DD" becomes 15 March of this year at
                                        // 10:20:00, in the device time zone.
                                        String year = Calendar.getInstance().get(Calendar.YEAR) + " ";
                                        if (datetimeLocalType.split("#")[1].equals("MM/DD")) {
                                            dt = new SimpleDateFormat("yyyy MM/dd HH:mm:ss", Locale.ENGLISH).parse(year + datetimeLocalType.split("#")[0]);
                                        } else {
                                            dt = new SimpleDateFormat("yyyy dd/MM HH:mm:ss", Locale.ENGLISH).parse(year + datetimeLocalType.split("#")[0]);
                                        }

                                        Calendar cal = Calendar.getInstance();
                                        cal.setTime(dt);
                                        // A month later than the current one can only be last
                                        // year's, read just after New Year.
                                        if (cal.get(Calendar.MONTH) > Calendar.getInstance().get(Calendar.MONTH))
                                            cal.add(Calendar.YEAR, -1);

                                        t.setUTCDate(cal.getTime());
                                        // The reply gives one local time, and both dates are set
                                        // to that same instant.
                                        t.setLocalDate(t.getUTCDate());
                                        parser.require(XmlPullParser.END_TAG, null, "datetimeLocalType");
                                        break;
                                    case "Fix":
                                        parser.require(XmlPullParser.START_TAG, null, "Fix");
                                        // A non-numeric Fix, like any bad number in event_id,
                                        // Waypoint_ID, latitude, longitude or speed, throws and
                                        // abandons the whole trail rather than just that row.
                                        t.setFix(Integer.parseInt(XmlParser.readText(parser)));
                                        parser.require(XmlPullParser.END_TAG, null, "Fix");
                                        break;
                                    case "latitude":
                                        parser.require(XmlPullParser.START_TAG, null, "latitude");
                                        t.setLatitude(Double.parseDouble(XmlParser.readText(parser)));
                                        parser.require(XmlPullParser.END_TAG, null, "latitude");
                                        break;
                                    case "longitude":
                                        parser.require(XmlPullParser.START_TAG, null, "longitude");
                                        t.setLongitude(Double.parseDouble(XmlParser.readText(parser)));
                                        parser.require(XmlPullParser.END_TAG, null, "longitude");
                                        break;
                                    case "road":
                                        parser.require(XmlPullParser.START_TAG, null, "road");
                                        t.setRoad(XmlParser.readText(parser));
                                        parser.require(XmlPullParser.END_TAG, null, "road");
                                        break;
                                    case "street":
                                        parser.require(XmlPullParser.START_TAG, null, "street");
                                        t.setStreet(XmlParser.readText(parser));
                                        parser.require(XmlPullParser.END_TAG, null, "street");
                                        break;
                                    case "town":
                                        parser.require(XmlPullParser.START_TAG, null, "town");
                                        t.setTown(XmlParser.readText(parser));
                                        parser.require(XmlPullParser.END_TAG, null, "town");
                                        break;
                                    case "county":
                                        parser.require(XmlPullParser.START_TAG, null, "county");
                                        t.setCounty(XmlParser.readText(parser));
                                        parser.require(XmlPullParser.END_TAG, null, "county");
                                        break;
                                    case "country":
                                        parser.require(XmlPullParser.START_TAG, null, "country");
                                        t.setCountry(XmlParser.readText(parser));
                                        parser.require(XmlPullParser.END_TAG, null, "country");
                                        break;
                                    case "postcode":
                                        parser.require(XmlPullParser.START_TAG, null, "postcode");
                                        t.setPostcode(XmlParser.readText(parser));
                                        parser.require(XmlPullParser.END_TAG, null, "postcode");
                                        break;
                                    case "speed":
                                        parser.require(XmlPullParser.START_TAG, null, "speed");
                                        t.setSpeed(Double.parseDouble(XmlParser.readText(parser)));
                                        parser.require(XmlPullParser.END_TAG, null, "speed");
                                        break;
                                    case "direction":
                                        parser.require(XmlPullParser.START_TAG, null, "direction");
                                        t.setDirection(XmlParser.readText(parser));
                                        parser.require(XmlPullParser.END_TAG, null, "direction");
                                        break;
                                    case "driver":
                                        parser.require(XmlPullParser.START_TAG, null, "driver");
                                        t.setDriver(XmlParser.readText(parser));
                                        parser.require(XmlPullParser.END_TAG, null, "driver");
                                        break;

                                    case "event_id":
                                        parser.require(XmlPullParser.START_TAG, null, "event_id");
                                        t.setEventID(Integer.parseInt(XmlParser.readText(parser)));
                                        parser.require(XmlPullParser.END_TAG, null, "event_id");
                                        break;
                                    case "Event_Description":
                                        parser.require(XmlPullParser.START_TAG, null, "Event_Description");
                                        t.setEventName(XmlParser.readText(parser));
                                        parser.require(XmlPullParser.END_TAG, null, "Event_Description");
                                        break;

                                    case "Waypoint_ID":
                                        parser.require(XmlPullParser.START_TAG, null, "Waypoint_ID");
                                        t.setWaypointID(Integer.parseInt(XmlParser.readText(parser)));
                                        parser.require(XmlPullParser.END_TAG, null, "Waypoint_ID");
                                        break;
                                    case "Waypoint":
                                        parser.require(XmlPullParser.START_TAG, null, "Waypoint");
                                        t.setWaypointName(XmlParser.readText(parser));
                                        parser.require(XmlPullParser.END_TAG, null, "Waypoint");
                                        break;

                                    // Unknown fields are skipped with all their content, so new
                                    // elements in the reply do not break parsing.
                                    default:
                                        XmlParser.skip(parser);
                                        break;
                                }
                            }
                            // Only points with Fix above 1 are kept: a row with Fix 1 is dropped,
                            // one with Fix 2 is added.
                            if (t.getFix() > 1)
                                _trailList.add(t);
                        } else {
                            // Elements under Root other than Row are skipped whole.
                            XmlParser.skip(parser);
                        }

                    }

                    // Even a reply that parsed is reported as failure when the session holds no
                    // assets, and the parsed points are not stored.
                    if (session.getAssets().size() == 0) {
                        setResult(false);
                        session.DoAssetTrailCallback(this);
                    } else {
                        // The trail is stored before the callback so the receiver can read it from
                        // this object.
                        setTrailData(_trailList);
                        // Points are appended to any trail the asset already has, so calls for
                        // overlapping windows add the overlapping points again.
                        if (asset.getTrailData() != null) {
                            asset.getTrailData().addAll(getTrailData());
                        } else {
                            asset.setTrailData(getTrailData());
                        }
                        // The result is set before the callback, which reads it from this object.
                        setResult(true);
                        session.DoAssetTrailCallback(this);
                    }

                } finally {
                    // Runs before the outer catch, so the stream is closed on the success path and
                    // after a parse failure alike.
                    client.getInputStream().close();
                }
            } catch (Exception e) {
                // Any exception from building the request, reading, parsing or a missing '#' in a
                // time ends here; the partly built list is dropped, nothing is added to the asset,
                // and failure is reported.
                e.printStackTrace();
                setResult(false);
                session.DoAssetTrailCallback(this);
            }}
    }
}
