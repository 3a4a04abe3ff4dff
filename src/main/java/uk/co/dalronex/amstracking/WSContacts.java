package uk.co.dalronex.amstracking;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

/**
 * Connects to the web service to fetch a list of contacts.
 */
public class WSContacts {
	
	private boolean privateResult;
	public final boolean getResult() {
		return privateResult;
	}
	public final void setResult(boolean value) {
		privateResult = value;
	}

	private boolean privateNoConnection;
	public final boolean getNoConnection() {
		return privateNoConnection;
	}
	public final void setNoConnection(boolean value) {
		privateNoConnection = value;
	}
	
	/**
	 * Runs the contacts list request. When complete the callback 
	 * PCSession#DoContactsListCallback() is called.
	 */
	public final void Main() {
		setResult(false);
		setNoConnection(false);
		final PCSession session = PCSession.GetSession();
		if(session != null) {
			try {
			// Define the web service address
				final RestClient client = new RestClient("https://webservices.contact-hub.example/data2014_admin/WSDataProvider.asmx/AMS_GCM_Fetch_Contacts");
				
				// Assign the parameters required by the web service 
				client.AddParam("Token", session.getToken());
				client.AddParam("Mode", "0");
		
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
				    // Handling exception on nextTag(), e.g. for an empty response
				    try {
				    	parser.nextTag();
				    } catch (Exception e) {
				    	e.printStackTrace();
						this.setResult(false);
				    	session.DoContactsListCallback(this);
				    	return;
				    }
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
				        	
				        	
			            	final PCContacts contact = new PCContacts();
				            	
			            	// Parse the whole contact XML block and store the value
			            	while (parser.next() != XmlPullParser.END_TAG) {
			                    if (parser.getEventType() != XmlPullParser.START_TAG) {
			                        continue;
			                    }
			                    name = parser.getName();
			                    // Starts by looking for the entry tag
			                    if (name.equals("id")) {
			                            parser.require(XmlPullParser.START_TAG, null, "id");
			                            contact.setId(Integer.parseInt(XmlParser.readText(parser)));
			                            parser.require(XmlPullParser.END_TAG, null, "id");
			                    } else if (name.equals("name")) {
			                            parser.require(XmlPullParser.START_TAG, null, "name");
			                            contact.setName(XmlParser.readText(parser));
			                            parser.require(XmlPullParser.END_TAG, null, "name");
			                    } else {
			                    	XmlParser.skip(parser);
			                    }
			                }
			            	
			            	// Add it to the contacts list
			            	session.getContacts().add(contact);
				            	
			            } else {
			                XmlParser.skip(parser);
			            }
			                
				    }
				        
				        // Done
			        if(session.getContacts().size() == 0) {
			        	// No contacts on the server
			        	this.setResult(false);
			        	session.DoContactsListCallback(this);
			        } else {
			        	// Call the callback and exit
			        	this.setResult(true);
			        	session.DoContactsListCallback(this);
			        }
			    } finally {
			    	// Close the response stream
			    	client.getInputStream().close();
				}
			} catch (Exception e) {
				// Something went wrong and the reason is here
				e.printStackTrace();
				this.setResult(false);
				this.setNoConnection(true);
	            session.DoContactsListCallback(this);
				return;
			}
		}
	}
}
