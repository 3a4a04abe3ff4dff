/*
 * Fetches the session's assets by posting the session token with XMLType 0 to the asset-list web
 * service. It pull-parses the XML reply and appends one PCAsset per Row to the session asset list.
 * When parsing ends, it sets the result flag and calls DoAssetListCallback with itself, so the
 * listener registered by PCSession.AssetList reads getResult from this object. Main runs on the
 * thread that AssetList starts.
 */
package uk.co.dalronex.amstracking;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

public class WSAsset {

	private boolean privateResult;

	public final boolean getResult() {
		return privateResult;
	}

	public final void setResult(boolean value) {
		privateResult = value;
	}

	public WSAsset() {
	}

	public final void Main() {
		// Reset to false first. This is why the empty-list path below still reports failure even
		// though it fires the callback before setting the flag.
		setResult(false);
		PCSession session = PCSession.GetSession();
		if (session != null) {
			try {
				RestClient client = new RestClient(
						"https://live.vehicle-data.example/data2014/data2014.asmx/Get_AssetsList");
				// set params
				client.AddParam("Token", session.getToken());
				client.AddParam("XMLType", "0");
				// execute
				try {
					// A failed request is only printed. Parsing still runs on whatever the client
					// returns, and any failure there lands in the outer catch.
					client.Execute(RestClient.RequestMethod.POST);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// parse the asset list from the result xml
				try {
					XmlPullParser parser = Xml.newPullParser();
					parser.setFeature(
							XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(client.getInputStream(), null);
					parser.nextTag();
					parser.require(XmlPullParser.START_TAG, null, "Root");
					// Reads Root's children until Root's end tag. For example, a Row holding ID 7,
					// Reg X and DepotID 2 yields asset 7 in depot 2, and any element other than
					// Row is skipped whole.
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}

						if (parser.getName().equals("Row")) {
							parser.require(XmlPullParser.START_TAG, null, "Row");

							PCAsset a = new PCAsset();
							while (parser.next() != XmlPullParser.END_TAG) {
								if (parser.getEventType() != XmlPullParser.START_TAG) {
									continue;
								}

								String name = parser.getName();

								if (name.equals("ID")) {
									parser.require(XmlPullParser.START_TAG,
											null, "ID");
									// A non-numeric ID throws NumberFormatException, which ends
									// parsing through the outer catch. Rows already appended stay
									// in the session list.
									a.setAssetID(Integer
											.parseInt(XmlParser
													.readText(parser)));
									parser.require(XmlPullParser.END_TAG, null,
											"ID");
								} else if (name.equals("Reg")) {
									parser.require(XmlPullParser.START_TAG,
											null, "Reg");
									a.setAssetReg(XmlParser.readText(parser));
									parser.require(XmlPullParser.END_TAG, null,
											"Reg");
								} else if (name.equals("DepotID")) {
									parser.require(XmlPullParser.START_TAG,
											null, "DepotID");
									a.setDepotID(Integer
											.parseInt(XmlParser
													.readText(parser)));
									parser.require(XmlPullParser.END_TAG, null,
											"DepotID");
								} else {
									XmlParser.skip(parser);
								}
							}
							session.getAssets().add(a);

						} else {
							XmlParser.skip(parser);
						}
					}
					// an empty asset list counts as a failed fetch
					if (session.getAssets().size() == 0) {
						session.DoAssetListCallback(this);
						setResult(false);
					} else {
						setResult(true);
						session.DoAssetListCallback(this);
					}

				} finally {
					client.getInputStream().close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				setResult(false);
				session.DoAssetListCallback(this);
			}
		}
	}

}
