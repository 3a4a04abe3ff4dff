package uk.co.dalronex.amstracking;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * One request to the web service. The parameters go URL-encoded in a form body for POST and in the
 * query string for GET; after Execute, getInputStream holds the reply for the caller to parse and
 * close. A failed request throws and leaves no stream.
 *
 * The system property amstracking.server (for example http://localhost:8089) sends every request
 * to that base with the URL's own path; without it the URL is used as given.
 */
public class RestClient {

	public enum RequestMethod {
		GET, POST
	}

	private final String url;
	private final ArrayList<String[]> params = new ArrayList<String[]>();

	private InputStream privateInputStream;

	public final InputStream getInputStream() {
		return privateInputStream;
	}

	public RestClient(String url) {
		this.url = url;
	}

	public final void AddParam(String name, String value) {
		params.add(new String[] { name, value });
	}

	public final void Execute(RequestMethod method) throws IOException {
		StringBuilder query = new StringBuilder();
		for (String[] p : params) {
			if (query.length() > 0)
				query.append('&');
			query.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1] == null ? "" : p[1], "UTF-8"));
		}

		String target = url;
		String server = System.getProperty("amstracking.server");
		if (server != null && !server.equals(""))
			target = server + new URL(url).getPath();

		HttpURLConnection connection;
		if (method == RequestMethod.GET) {
			connection = (HttpURLConnection) new URL(target + "?" + query).openConnection();
		} else {
			connection = (HttpURLConnection) new URL(target).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		// Throws for an error reply, so the stream stays null.
		privateInputStream = connection.getInputStream();
	}
}
