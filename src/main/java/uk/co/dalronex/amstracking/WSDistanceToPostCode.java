package uk.co.dalronex.amstracking;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

/**
 * An instance of this class fetches the location of a postcode from the web
 * service and calculates the direct distance between it and all the assets.
 */
public class WSDistanceToPostCode {

    private boolean privateResult;
    public final boolean getResult()
    {
        return privateResult;
    }
    public final void setResult(boolean value)
    {
        privateResult = value;
    }
    	
    private String privatePostcode;
    public final String getPostcode()
    {
        return privatePostcode;
    }
    public final void setPostcode(String value)
    {
        privatePostcode = value;
    }
    	
    private double privateLatitude;
    public final double getLatitude()
    {
        return privateLatitude;
    }
    public final void setLatitude(double value)
    {
        privateLatitude = value;
    }
    	
    private double privateLongitude;
    public final double getLongitude()
    {
        return privateLongitude;
    }
    public final void setLongitude(double value)
    {
        privateLongitude = value;
    }
    	
    /**
     * Initializes the DistanceToPostcode with the postcode for the DTP request.
     */
    public WSDistanceToPostCode(String postcode)
    {
        super();
        setResult(false);
        setPostcode(postcode);
    }

    /**
     * Runs the DistanceToPostcode request. When complete the callback
     * PCSession#DoDistanceToPostcode() is called
     */
    public final void Main() {
        setResult(false);
        final PCSession session = PCSession.GetSession();
        if(session != null) {
            try {
                // Define the web service address
                final RestClient client = new RestClient("https://live.vehicle-data.example/data2014/data2014.asmx/Get_Location_For_Postcode");
		
                // Assign the parameters required by the web service 
                client.AddParam("Token", session.getToken());
                client.AddParam("Postcode", getPostcode());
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
                            double postcodeLatitude = -1;
                            double postcodeLongitude = -1;
                        
                            // Parse the whole postcode XML block and store the value
                            while (parser.next() != XmlPullParser.END_TAG) {
                                if (parser.getEventType() != XmlPullParser.START_TAG) {
                                    continue;
                                }
                                name = parser.getName();
				                
                                switch (name) 
                                {
                                    case "Latitude":
                                        parser.require(XmlPullParser.START_TAG, null, "Latitude");
                                        postcodeLatitude = Double.parseDouble(XmlParser.readText(parser));
                                        parser.require(XmlPullParser.END_TAG, null, "Latitude");
                                        break;
					            case "Longitude":
                                        parser.require(XmlPullParser.START_TAG, null, "Longitude");
                                        postcodeLongitude = Double.parseDouble(XmlParser.readText(parser));
                                        parser.require(XmlPullParser.END_TAG, null, "Longitude");
                                        break;
					            default:
                                        XmlParser.skip(parser);
                                        break;
                                }
                            }
                            
                            setLatitude(postcodeLatitude);
                            setLongitude(postcodeLongitude);

                            // Update each asset's distance to the postcode
                            for(int i = 0; i < session.getAssets().size(); i++)
                            {
                                final PCAsset asset = (PCAsset) session.getAssets().get(i);
                                if(asset != null)
                                {
                                    asset.setDistanceToPostcode(Helpers.distanceBetween(asset.getLatitude(), asset.getLongitude(), postcodeLatitude, postcodeLongitude, 'M'));
                                }
                            }
                        } else {
			                XmlParser.skip(parser);  
			            }
			        }
			        
			        // Done
		        	if(session.getAssets().size() == 0) {
			        	// No assets
			        	this.setResult(false);
			        	session.DoDistanceToPostcode(this);
			        } else {
			        	// Call the callback and exit
			        	this.setResult(true);
			        	session.DoDistanceToPostcode(this);
			        }
		        } finally {
		        	// Close the response stream
		    		client.getInputStream().close();
		        }
			} catch (Exception e) {
				// Something went wrong and the reason is here
				e.printStackTrace();
				this.setResult(false);
	        	session.DoDistanceToPostcode(this);
				return;
				
			}
		}
	}
}
