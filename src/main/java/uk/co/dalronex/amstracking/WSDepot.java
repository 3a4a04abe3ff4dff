package uk.co.dalronex.amstracking;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

/**
 * Connects to the web service to fetch a list of depots.
 */
public class WSDepot {
private boolean privateResult;
	
	public final boolean getResult() {
		return privateResult;
	}
	public final void setResult(boolean value) {
		privateResult = value;
	}
	
	/**
	 * Runs the depot list request. When complete the callback
	 * PCSession#DoDepotListCallback() is called.
	 */
	public final void Main() {
		setResult(false);
		final PCSession session = PCSession.GetSession();
		if(session != null) {
			try {
				// Define the web service address
				final RestClient client = new RestClient("https://live.vehicle-data.example/data2014/data2014.asmx/Get_Client_Depots");
				
				// Assign the parameters required by the web service 
				client.AddParam("Token", session.getToken());
				client.AddParam("XMLType", "0");
		
				try {
					// Execute the web service request
					client.Execute(RestClient.RequestMethod.POST);
				} catch (Exception e) {
					// Catch any connection problem and stack it out
					e.printStackTrace();
				}
				
				try {
					// Define the reader to parse the XML document
					final XmlPullParser parser = Xml.newPullParser();
				    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				    parser.setInput(client.getInputStream(), null);
				    parser.nextTag();
				    parser.require(XmlPullParser.START_TAG, null, "Root");
				    while (parser.next() != XmlPullParser.END_TAG) {
				    	if (parser.getEventType() != XmlPullParser.START_TAG) {
				            continue;
				        }
				        String name = parser.getName();
				        // Search for row tags
				        if (name.equals("Row")) {	                
				        	// Got a row tag
				        	parser.require(XmlPullParser.START_TAG, null, "Row");
			            	final PCDepot depot = new PCDepot();
				            	
			            	// Parse the whole depot XML block and store the value
			            	while (parser.next() != XmlPullParser.END_TAG) {
			                    if (parser.getEventType() != XmlPullParser.START_TAG) {
			                        continue;
			                    }
			                    name = parser.getName();
			                    switch (name) {
			                        case "Customer_ID":
						            	parser.require(XmlPullParser.START_TAG, null, "Customer_ID");
						            	depot.setDepotID(Integer.parseInt(XmlParser.readText(parser)));
						            	parser.require(XmlPullParser.END_TAG, null, "Customer_ID");
						            	break;
					            	case "name":
						            	parser.require(XmlPullParser.START_TAG, null, "name");
						            	depot.setDepotName(XmlParser.readText(parser));
						            	parser.require(XmlPullParser.END_TAG, null, "name");
						            	break;
					            	case "description":
						            	parser.require(XmlPullParser.START_TAG, null, "description");
						            	depot.setDepotDescription(XmlParser.readText(parser));
						            	parser.require(XmlPullParser.END_TAG, null, "description");
						            	break;
						        	case "Latitude":
						            	parser.require(XmlPullParser.START_TAG, null, "Latitude");
						            	depot.setLatitude(Double.parseDouble(XmlParser.readText(parser)));
						            	parser.require(XmlPullParser.END_TAG, null, "Latitude");
						            	break;
									case "Longitude":
						            	parser.require(XmlPullParser.START_TAG, null, "Longitude");
						            	depot.setLongitude(Double.parseDouble(XmlParser.readText(parser)));
						            	parser.require(XmlPullParser.END_TAG, null, "Longitude");
					            		break;
									case "Hidden":
						            	parser.require(XmlPullParser.START_TAG, null, "Hidden");
											depot.setHidden(XmlParser.readText(parser).equals("1"));
						            	parser.require(XmlPullParser.END_TAG, null, "Hidden");
						            	break;

			                    default:
			                        XmlParser.skip(parser);
			                        break;
			                    }
			                }

			            	// Add depot to the list
			            	session.getDepots().add(depot);
				            	
			            } else {
			                XmlParser.skip(parser);
			            }
			                
				    }
				        
				        // Done
			        if(session.getDepots().size() == 0) {
			        	// No depots on the server
			        	this.setResult(false);
			        	session.DoDepotListCallback(this);
			        } else {
			        	// Call the callback and exit
			        	this.setResult(true);
			        	session.DoDepotListCallback(this);
			        }
			    } finally {
			    	// Close the response stream
			    	client.getInputStream().close();
				}
			} catch (Exception e) {
				// Something went wrong and the reason is here
				e.printStackTrace();
				this.setResult(false);
	            session.DoDepotListCallback(this);
				return;
			}
		}
	}
}
