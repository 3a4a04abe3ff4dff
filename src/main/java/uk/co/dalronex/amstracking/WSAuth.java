package uk.co.dalronex.amstracking;

import android.util.Xml;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * Connects to the web service to authenticate the tracking client based on
 * username and password passed by the user.
 */
public class WSAuth {
	private String privateUsername;
	public final String getUsername() {
		return privateUsername;
	}
	public final void setUsername(String value) {
		privateUsername = value;
	}
	
	private String privatePassword;	
	public final String getPassword() {
		return privatePassword;
	}
	public final void setPassword(String value) {
		privatePassword = value;
	}
	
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
	
	private String privateToken;
	public final String getToken() {
		return privateToken;
	}
	public final void setToken(String value) {
		privateToken = value;
	}
	
	private Date privateValidity = new Date(0L);
	public final Date getValidity() {
		return privateValidity;
	}
	public final void setValidity(Date value) {
		privateValidity = value;
	}
	
	/**
	 * Initializes the request with a username and password, clears the token
	 * and sets a default validity three years ahead.
	 */
	public final void InitWithUsernamePassword(String username, String password) {
		this.setUsername(username);
		this.setPassword(password);
		this.setResult(false);
		this.setToken("");
		Calendar date = Calendar.getInstance();
		date.setTime(new Date());
		date.add(Calendar.YEAR, 3);
		this.setValidity(date.getTime());
		this.setNoConnection(false);
	}

	/**
	 * Runs the authentication procedure. When complete the callback
	 * PCSession#DoAuthenticateCallback() is called.
	 */
	public final void Main() {
		setResult(false);
		final PCSession session = PCSession.GetSession();
		try {
			// Define the web service address
			final RestClient client = new RestClient("https://live.vehicle-data.example/data2014/data2014.asmx/Authenticate");
			
			// Assign the parameters required by the web service 
			client.AddParam("Login", getUsername());
			client.AddParam("Password", getPassword());
			client.AddParam("Auth_Mode", "U");
		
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
		            // Search for the authentication tag
		            if (name.equals("Authenticated")) {
		            	// Got the authentication tag
		            	parser.require(XmlPullParser.START_TAG, null, "Authenticated");
			            while (parser.next() != XmlPullParser.END_TAG) {
			                if (parser.getEventType() != XmlPullParser.START_TAG) {
			                    continue;
			                }
			                name = parser.getName();
			                // And parse it for token and validity date
			                switch (name) {
			                case "Token":
				            	parser.require(XmlPullParser.START_TAG, null, "Token");
						    	setToken(XmlParser.readText(parser));
				            	parser.require(XmlPullParser.END_TAG, null, "Token");
			                    break;
			                case "Valid_Until":
				            	parser.require(XmlPullParser.START_TAG, null, "Valid_Until");
				            	
				            	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
						    	setValidity(formatter.parse(XmlParser.readText(parser)));
						    	
				            	parser.require(XmlPullParser.END_TAG, null, "Valid_Until");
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
		        
		        // Done
		        if(getToken().equals("") || getValidity().toString().equals("")) {
		        	// The token or validity date is empty
		        	setResult(false);
		        	// Call the callback
		        	if(session != null)
		        		session.DoAuthenticateCallback(this);
		        } else {
		        	// Everything good
		        	setResult(true);
		        	// Call the callback
		        	if(session != null)
		        		session.DoAuthenticateCallback(this);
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
        	if(session != null)
        		session.DoAuthenticateCallback(this);
			return;
			
		}
	
	}
}
