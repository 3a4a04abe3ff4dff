/*
 * Fetches the latest state of every tracked asset from the web service and copies it onto the
 * assets the session already holds, then reports the outcome through the session's asset update
 * callback. Main posts the session token, pulls the XML reply, and walks each Row under Root into
 * local values before writing them to the matching PCAsset. Rows for assets the session does not
 * know are read and dropped; no asset is added or removed here. The result flag is read by the
 * callback, so it is always set before each callback call.
 */
package uk.co.dalronex.amstracking;

import android.util.Xml;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

/**
 * An instance of this class connects to the web service to fetch an 
 * update for the list of assets. The outcome is stored in the result flag.
 * The update contains last position details, driver details and
 * immobiliser state.
 */
public class WSAssetUpdate {
	/**
	 * Outcome of the last Main run, false until a run ends with at least one asset in the session.
	 */
	private boolean privateResult;
	public final boolean getResult() {
		return privateResult;
	}
	public final void setResult(boolean value) {
		privateResult = value;
	}

	/**
	 * Runs the AssetUpdate request. When complete the callback 
	 * PCSession#DoAssetUpdateCallback() is called.
	 */
	public final void Main() {
		// Cleared first so a reused instance never reports a previous success; with no session the
		// method ends here with false and no callback.
		setResult(false);
		final PCSession session = PCSession.GetSession();
		if(session != null) {
			try {
				// Define the web service address
				final RestClient client = new RestClient("https://live.vehicle-data.example/data2014/data2014.asmx/Get_AssetsV6");
				
				// Assign the parameters required by the web service 
				client.AddParam("Token", session.getToken());
				client.AddParam("DepotFilter", ""); // not used
				client.AddParam("LastUpdated", ""); // not used
				client.AddParam("XMLType", "0"); // XML type
				
				// A failed request is only logged here, so parsing still goes ahead on whatever
				// the client holds, and any exception that follows reaches the outer catch, which
				// reports false.
				try {
					// Execute the web service request
					client.Execute(RestClient.RequestMethod.POST);
				} catch (Exception e) {
					// Catch any connection problem and stack it out
					e.printStackTrace();
				}
			
			      try
			      {
			    	// Define the reader to parse the XML document
			    	XmlPullParser parser = Xml.newPullParser();
			        // With namespace processing off, element names are matched exactly as written,
			        // so a prefixed tag would fall to the skip branches.
			        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			        parser.setInput(client.getInputStream(), null);
			        // nextTag moves past the prolog and whitespace to the first element, and
			        // require throws if it is not Root, which ends the run through the outer
			        // catch.
			        parser.nextTag();
			        parser.require(XmlPullParser.START_TAG, null, "Root");
			        // The loop stops at Root's end tag because every child is consumed up to its
			        // own end tag by the row loop or the skip call.
			        while (parser.next() != XmlPullParser.END_TAG) {		
			            // Text and whitespace between rows are passed over.
			            if (parser.getEventType() != XmlPullParser.START_TAG) {
			                continue;
			            }
			            String name = parser.getName();
			            // Search for row tags
			            if (name.equals("Row")) {	                
			            	// Got a row tag
			            	parser.require(XmlPullParser.START_TAG, null, "Row");
			            	
			            	// Values read from the row
			            	int ams_asset_id = -1;
				            // These defaults stand for elements missing from a row and are written
				            // to the asset as they are, so a row without latitude sets it to -1
				            // and a row without road sets it to an empty string.
				            String ams_asset_reg = "";
				            String ams_asset_datetime_utc = "";
				            String ams_asset_datetime_local = "";
				            int ams_asset_fix = -1;
				            double ams_asset_lat = -1;
				            double ams_asset_lng = -1;
				            String ams_asset_road = "";
				            String ams_asset_street = "";
				            String ams_asset_town = "";
				            String ams_asset_county = "";
				            String ams_asset_country = "";
				            String ams_asset_postcode = "";
				            double ams_asset_dtr = -1;
				            double ams_asset_speed = -1;
				            int ams_asset_heading = -1;
				            String ams_asset_driver_name = "";
				            String ams_asset_driver_phone = "";
				            String ams_asset_status = "";
				            String ams_asset_imobilise = "";
				            int ams_asset_imobilise_state = -1;
				            
				            // Parse the whole asset XML block and store the value
				            while (parser.next() != XmlPullParser.END_TAG) {
				                // Only start tags are handled; the row's own end tag stops this
				                // loop.
				                if (parser.getEventType() != XmlPullParser.START_TAG) {
				                    continue;
				                }
				                name = parser.getName();
				                
				                // Matching is case-sensitive, so an element named id goes to the
				                // default branch; if an element appears twice, the later value
				                // wins.
				                switch (name) {
				                case "ID":
					            	parser.require(XmlPullParser.START_TAG, null, "ID");
					            	// Integer.parseInt rejects empty or space-padded text, so one
					            	// bad numeric field aborts the whole update, and assets
					            	// updated from earlier rows keep their new values.
					            	ams_asset_id = Integer.parseInt(XmlParser.readText(parser));
					            	// Each require after readText checks the parser sits on the
					            	// matching end tag, so the next call to next moves on to the
					            	// following sibling.
					            	parser.require(XmlPullParser.END_TAG, null, "ID");
					            	break;
					            case "Reg":
					            	parser.require(XmlPullParser.START_TAG, null, "Reg");
					            	ams_asset_reg = XmlParser.readText(parser);
					            	parser.require(XmlPullParser.END_TAG, null, "Reg");
					            	break;
					            case "datetimeUTC":
					            	parser.require(XmlPullParser.START_TAG, null, "datetimeUTC");
				            		ams_asset_datetime_utc = XmlParser.readText(parser);
					            	parser.require(XmlPullParser.END_TAG, null, "datetimeUTC");
					            	break;
					            case "datetimeLocal":
					            	parser.require(XmlPullParser.START_TAG, null, "datetimeLocal");
				            		ams_asset_datetime_local = XmlParser.readText(parser);
					            	parser.require(XmlPullParser.END_TAG, null, "datetimeLocal");
					            	break;
					            case "fix":
					            	parser.require(XmlPullParser.START_TAG, null, "fix");
				            		ams_asset_fix = Integer.parseInt(XmlParser.readText(parser));
					            	parser.require(XmlPullParser.END_TAG, null, "fix");
					            	break;
					            case "latitude":
					            	parser.require(XmlPullParser.START_TAG, null, "latitude");
				            		// Double.parseDouble trims surrounding whitespace, so " 51.5 "
				            		// reads as 51.5, while the integer fields have no such
				            		// tolerance.
				            		ams_asset_lat = Double.parseDouble(XmlParser.readText(parser));
					            	parser.require(XmlPullParser.END_TAG, null, "latitude");
					            	break;
					            case "longitude":
					            	parser.require(XmlPullParser.START_TAG, null, "longitude");
				            		ams_asset_lng = Double.parseDouble(XmlParser.readText(parser));
					            	parser.require(XmlPullParser.END_TAG, null, "longitude");
					            	break;
					            case "road":
					            	parser.require(XmlPullParser.START_TAG, null, "road");
				            		ams_asset_road = XmlParser.readText(parser);
					            	parser.require(XmlPullParser.END_TAG, null, "road");
					            	break;
					            case "street":
					            	parser.require(XmlPullParser.START_TAG, null, "street");
				            		ams_asset_street = XmlParser.readText(parser);
					            	parser.require(XmlPullParser.END_TAG, null, "street");
					            	break;
					            case "town":
					            	parser.require(XmlPullParser.START_TAG, null, "town");
				            		ams_asset_town = XmlParser.readText(parser);
					            	parser.require(XmlPullParser.END_TAG, null, "town");
					            	break;
					            case "county":
					            	parser.require(XmlPullParser.START_TAG, null, "county");
				            		ams_asset_county = XmlParser.readText(parser);
					            	parser.require(XmlPullParser.END_TAG, null, "county");
					            	break;
					            case "country":
					            	parser.require(XmlPullParser.START_TAG, null, "country");
				            		ams_asset_country = XmlParser.readText(parser);
					            	parser.require(XmlPullParser.END_TAG, null, "country");
					            	break;
					            case "postcode":
					            	parser.require(XmlPullParser.START_TAG, null, "postcode");
				            		ams_asset_postcode = XmlParser.readText(parser);
					            	parser.require(XmlPullParser.END_TAG, null, "postcode");
					            	break;
					            case "distanceToRoad":
					            	parser.require(XmlPullParser.START_TAG, null, "distanceToRoad");
					            	ams_asset_dtr = Double.parseDouble(XmlParser.readText(parser));
					            	parser.require(XmlPullParser.END_TAG, null, "distanceToRoad");
					            	break;
					            case "speed":
					            	parser.require(XmlPullParser.START_TAG, null, "speed");
				            		ams_asset_speed = Double.parseDouble(XmlParser.readText(parser));
					            	parser.require(XmlPullParser.END_TAG, null, "speed");
					            	break;
					            case "heading":
					            	parser.require(XmlPullParser.START_TAG, null, "heading");
				            		ams_asset_heading = Integer.parseInt(XmlParser.readText(parser));
					            	parser.require(XmlPullParser.END_TAG, null, "heading");
					            	break;
					            case "Driver":
					            	parser.require(XmlPullParser.START_TAG, null, "Driver");
				            		ams_asset_driver_name = XmlParser.readText(parser);
					            	parser.require(XmlPullParser.END_TAG, null, "Driver");
					            	break;
					            case "Phone":
					            	parser.require(XmlPullParser.START_TAG, null, "Phone");
				            		ams_asset_driver_phone = XmlParser.readText(parser);
					            	parser.require(XmlPullParser.END_TAG, null, "Phone");
					            	break;
					            case "Status":
					            	parser.require(XmlPullParser.START_TAG, null, "Status");
				            		ams_asset_status = XmlParser.readText(parser);
					            	parser.require(XmlPullParser.END_TAG, null, "Status");
					            	break;
					            case "IMO_Display":
					            	parser.require(XmlPullParser.START_TAG, null, "IMO_Display");
				            		ams_asset_imobilise = XmlParser.readText(parser);
					            	parser.require(XmlPullParser.END_TAG, null, "IMO_Display");
					            	break;
					            case "IMMOB":
					            	parser.require(XmlPullParser.START_TAG, null, "IMMOB");
				            		ams_asset_imobilise_state = Integer.parseInt(XmlParser.readText(parser));
					            	parser.require(XmlPullParser.END_TAG, null, "IMMOB");
					            	break;
					            case "Has_Immobilize":
					            	parser.require(XmlPullParser.START_TAG, null, "Has_Immobilize");
					            	// The value is discarded, yet a non-integer still throws and
					            	// aborts the run.
					            	Integer.parseInt(XmlParser.readText(parser)); // Parsed but not used
					            	parser.require(XmlPullParser.END_TAG, null, "Has_Immobilize");
					            	break;
					            default:
					                // Elements not listed above are handed to XmlParser.skip.
					                XmlParser.skip(parser);
					                break;
				                }
				            }
			            	
			            	// A row with no ID element keeps -1, which passes this test and is
			            	// looked up like any other id.
			            	if(ams_asset_id != 0) {
			            		// Skip zero asset IDs
			            		
			            		// Search for the asset and update it
			            		final PCAsset asset = session.AssetWithID(ams_asset_id);
			            		// Ignore assets unknown to the session
			            		if(asset != null) {
			            			// Text fields are copied unconditionally, so an absent element
			            			// clears the asset's earlier value to an empty string.
			            			asset.setStatus(ams_asset_status);
			            			asset.setDriver(ams_asset_driver_name);
			            			asset.setDriverPhone(ams_asset_driver_phone);
			            			// A row without a position yet has no time to read.
			            			if(!ams_asset_datetime_utc.equals("")) {
			            				// The pattern has no zone field, so the zone set next
			            				// decides the instant; "2014-03-05T10:15:00" becomes 10:15
			            				// UTC. parse reads from the start and ignores trailing
			            				// text, so "2014-03-05T10:15:00.123" gives the same
			            				// instant, while text that does not match throws and
			            				// aborts the run.
			            				SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
			            				utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			            				asset.setUtcDate(utc.parse(ams_asset_datetime_utc));
			            			}
			            			// The local time is kept as the raw string from the reply,
			            			// unparsed.
			            			asset.setLocalDate(ams_asset_datetime_local);
			            			asset.setAssetReg(ams_asset_reg);
			            			asset.setFix(ams_asset_fix);
			            			asset.setLatitude(ams_asset_lat);
			            			asset.setLongitude(ams_asset_lng);
			            			
			            			asset.setRoad(ams_asset_road);
			            			asset.setStreet(ams_asset_street);
			            			asset.setTown(ams_asset_town);
			            			asset.setCounty(ams_asset_county);
			            			asset.setCountry(ams_asset_country);
			            			asset.setPostcode(ams_asset_postcode);
			            			
			            			// Each of these three setters is guarded on its own, so an
			            			// exception from one is logged and the remaining fields of the
			            			// row are still applied.
			            			try {
			            				asset.setDistanceToRoad(ams_asset_dtr);
			            			} catch(Exception e) {
			            				e.printStackTrace();
			            			}
			            			
			            			try {
			            				asset.setSpeed(ams_asset_speed);
			            			} catch(Exception e) {
			            				e.printStackTrace();
			            			}
			            			
			            			try {
			            				asset.setHeading(ams_asset_heading);
			            			} catch(Exception e) {
			            				e.printStackTrace();
			            			}

			            			// The flag comes from the session, not from the row, so every
			            			// matched asset gets the same value.
			            			asset.setHasImmobilization(session.getGotImmob() || false);
			            			asset.setImmobStatus(ams_asset_imobilise_state);
			            			asset.setImmobStringStatus(ams_asset_imobilise);			            				
			            		}
				            }
			            	
			            } else {
			                // Children of Root other than Row are handed to XmlParser.skip.
			                XmlParser.skip(parser);  
			            }
			        }
			        
			        // Done
		        	if(session.getAssets().size() == 0) {
			        	// No assets
			        	this.setResult(false);
			        	// Success depends only on whether the session holds any assets, so a reply
			        	// with no rows still reports true when assets are already loaded.
			        	session.DoAssetUpdateCallback(this);
			        } else {
			        	// Call the callback and exit
			        	this.setResult(true);
			        	session.DoAssetUpdateCallback(this);
			        }
		        } finally {
		        	// Close the response stream
		    		client.getInputStream().close();
		        }
			} catch (Exception e) {
				// Something went wrong and the reason is here
				e.printStackTrace();
				// Failures from the stream, the parser, number or date parsing all end here with
				// false and one callback.
				this.setResult(false);
	        	session.DoAssetUpdateCallback(this);
				return;
				
			}
		}
	}
}
