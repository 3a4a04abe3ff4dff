/*
 * Stand-in for the operator's tracking web service (the data2014 and data2014_admin ASMX
 * services that the app's WS* classes call), which cannot be had here. It answers the same paths
 * with XML of the shape the app parses, worked out from a plain data file and the request; the
 * state it changes (immobilisers, messages, linked GCM ids) lives in memory until it stops.
 *
 * Start: java stubs/server/TrackingServer.java <port> <data file>
 * then run the app with -Damstracking.server=http://localhost:<port>.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class TrackingServer {
    // Field positions of the records in the data file (see its header).
    static final int A_CUSTOMER = 1, A_ID = 2, A_DEPOT = 3, A_REG = 4, A_STATUS = 5, A_SPEED = 6, A_HEADING = 7,
            A_LAT = 8, A_LON = 9, A_ROAD = 10, A_STREET = 11, A_TOWN = 12, A_COUNTY = 13, A_COUNTRY = 14,
            A_POSTCODE = 15, A_DTR = 16, A_DRIVER = 17, A_PHONE = 18, A_HAS_IMMOB = 19, A_IMMOB = 20;

    private final long started = System.currentTimeMillis();
    private final List<String[]> records = new ArrayList<>();
    private final Map<String, String> customerOfToken = new HashMap<>();
    private final Map<String, String> gcmOfContact = new HashMap<>();
    private HttpServer http;

    /** Every call received, as its parameters with the call's name under "_call". */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());

    public static TrackingServer start(int port, Path data) throws IOException {
        TrackingServer server = new TrackingServer();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            String[] record = line.split("\\|", -1);
            // A message's time is kept in milliseconds, as the new ones are.
            if (record[0].equals("message"))
                record[2] = String.valueOf(server.started + Long.parseLong(record[2]) * 60000);
            server.records.add(record);
        }
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        TrackingServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Tracking stand-in on http://localhost:" + server.getPort());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The records of one kind, for one customer when customer is not null. */
    private List<String[]> of(String kind, String customer) {
        List<String[]> found = new ArrayList<>();
        for (String[] r : records) {
            if (r[0].equals(kind) && (customer == null || r[1].equals(customer)))
                found.add(r);
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        params.put("_call", call);
        received.add(params);

        int status = 200;
        String body;
        try {
            synchronized (this) {
                body = answer(call, params);
            }
        } catch (IllegalArgumentException e) {
            status = 500;
            body = e.getMessage();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** The XML reply to a call; an IllegalArgumentException becomes an error reply. */
    private String answer(String call, Map<String, String> p) {
        if (call.equals("Authenticate")) {
            for (String[] u : of("user", null)) {
                if (u[1].equals(p.get("Login")) && u[2].equals(p.get("Password"))) {
                    String token = UUID.randomUUID().toString();
                    customerOfToken.put(token, u[3]);
                    Date until = new Date(System.currentTimeMillis() + 24L * 3600 * 1000);
                    return "<Root><Authenticated>" + field("Token", token)
                            + field("Valid_Until", format("yyyy-MM-dd'T'HH:mm:ss", until)) + "</Authenticated></Root>";
                }
            }
            return "<Root></Root>";
        }
        String customer = customerOfToken.get(p.get("Token"));
        if (customer == null)
            throw new IllegalArgumentException("Invalid or missing token");

        StringBuilder rows = new StringBuilder();
        switch (call) {
        case "Get_Client_Depots":
            for (String[] d : of("depot", customer))
                row(rows, "Customer_ID", d[2], "name", d[3], "description", d[4], "Latitude", d[5], "Longitude", d[6], "Hidden", d[7]);
            break;
        case "Get_AssetsList":
            for (String[] a : of("asset", customer))
                row(rows, "ID", a[A_ID], "Reg", a[A_REG], "DepotID", a[A_DEPOT]);
            break;
        case "Get_AssetsV6":
            Date now = new Date();
            for (String[] a : of("asset", customer)) {
                row(rows, "ID", a[A_ID], "Reg", a[A_REG], "datetimeUTC", format("yyyy-MM-dd'T'HH:mm:ss", now, "UTC"),
                        "datetimeLocal", format("dd/MM/yyyy HH:mm:ss", now), "fix", "3", "latitude", a[A_LAT],
                        "longitude", a[A_LON], "road", a[A_ROAD], "street", a[A_STREET], "town", a[A_TOWN],
                        "county", a[A_COUNTY], "country", a[A_COUNTRY], "postcode", a[A_POSTCODE],
                        "distanceToRoad", a[A_DTR], "speed", a[A_SPEED], "heading", a[A_HEADING], "Driver", a[A_DRIVER],
                        "Phone", a[A_PHONE], "Status", a[A_STATUS], "IMO_Display", a[A_IMMOB].equals("3") ? "On" : "Off",
                        "IMMOB", a[A_IMMOB], "Has_Immobilize", a[A_HAS_IMMOB]);
            }
            break;
        case "Get_Customer_Options":
            for (String[] o : of("option", customer))
                row(rows, "OptionCode", o[2]);
            break;
        case "HandleImmobolise":
            boolean done = false;
            for (String[] a : of("asset", customer)) {
                if (a[A_ID].equals(p.get("AssetID")) && a[A_HAS_IMMOB].equals("1")) {
                    a[A_IMMOB] = "1".equals(p.get("Action")) ? "3" : "2";
                    done = true;
                }
            }
            row(rows, "Result", done ? "True" : "False");
            break;
        case "Get_Location_For_Postcode":
            String wanted = normalise(p.get("Postcode"));
            for (String[] pc : of("postcode", null)) {
                if (normalise(pc[1]).equals(wanted))
                    row(rows, "Latitude", pc[2], "Longitude", pc[3]);
            }
            if (rows.length() == 0)
                throw new IllegalArgumentException("Unknown postcode " + p.get("Postcode"));
            break;
        case "Get_Asset_Trail":
            trail(rows, customer, p);
            break;
        case "Chat_ListContacts":
            for (String[] c : of("chatuser", customer))
                row(rows, "UserID", c[2], "Forename", c[3], "Surname", c[4], "ContactType", c[5]);
            break;
        case "AMS_GCM_Fetch_Contacts":
            for (String[] c : of("contact", customer))
                row(rows, "id", c[2], "name", c[3]);
            break;
        case "AMS_GCM_Fetch_Messages":
            contact(customer, p.get("contactId"));
            List<String[]> messages = new ArrayList<>();
            for (String[] m : of("message", null)) {
                if (m[1].equals(p.get("contactId")))
                    messages.add(m);
            }
            messages.sort((x, y) -> Long.compare(Long.parseLong(y[2]), Long.parseLong(x[2])));
            for (String[] m : messages)
                row(rows, "datetimeReceived", format("yyyy-MM-dd'T'HH:mm:ss", new Date(Long.parseLong(m[2]))), "NAME", m[3], "outgoing", m[4], "message", m[5]);
            break;
        case "AMS_GCM_New_Message":
            String[] c = contact(customer, p.get("contactId"));
            records.add(new String[] { "message", c[2], String.valueOf(System.currentTimeMillis()), c[3], "0", p.get("message") });
            row(rows, "Result", "True");
            break;
        case "AMS_GCM_Link_Contact":
            contact(customer, p.get("contactId"));
            gcmOfContact.put(p.get("contactId"), p.get("gcm"));
            row(rows, "Result", "True");
            break;
        default:
            throw new IllegalArgumentException("Unknown call " + call);
        }
        return "<Root>" + rows + "</Root>";
    }

    /** The asset's trail points whose time falls between Date_Start and Date_End. */
    private void trail(StringBuilder rows, String customer, Map<String, String> p) {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date start, end;
        try {
            start = in.parse(p.get("Date_Start"));
            end = in.parse(p.get("Date_End"));
        } catch (ParseException | NullPointerException e) {
            throw new IllegalArgumentException("Bad Date_Start or Date_End");
        }
        boolean owned = false;
        for (String[] a : of("asset", customer))
            owned |= a[A_ID].equals(p.get("asset_ID"));
        if (!owned)
            throw new IllegalArgumentException("Unknown asset " + p.get("asset_ID"));
        for (String[] t : of("trail", null)) {
            Date when = new Date(started + Long.parseLong(t[2]) * 60000);
            if (t[1].equals(p.get("asset_ID")) && !when.before(start) && !when.after(end))
                row(rows, "datetimeLocalType", format("MM/dd HH:mm:ss", when) + "#MM/DD", "Fix", t[3], "latitude", t[4],
                        "longitude", t[5], "road", t[6], "street", t[7], "town", t[8], "county", t[9], "country", t[10],
                        "postcode", t[11], "speed", t[12], "direction", t[13], "driver", t[14], "event_id", t[15],
                        "Event_Description", t[16], "Waypoint_ID", t[17], "Waypoint", t[18]);
        }
    }

    /** The customer's chat contact with that id. */
    private String[] contact(String customer, String id) {
        for (String[] c : of("contact", customer)) {
            if (c[2].equals(id))
                return c;
        }
        throw new IllegalArgumentException("Unknown contact " + id);
    }

    private static String normalise(String postcode) {
        return postcode == null ? "" : postcode.replace(" ", "").toUpperCase(Locale.ENGLISH);
    }

    private static String format(String pattern, Date date, String... zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
        if (zone.length > 0)
            f.setTimeZone(TimeZone.getTimeZone(zone[0]));
        return f.format(date);
    }

    private static void row(StringBuilder rows, String... namesAndValues) {
        rows.append("<Row>");
        for (int i = 0; i < namesAndValues.length; i += 2)
            rows.append(field(namesAndValues[i], namesAndValues[i + 1]));
        rows.append("</Row>");
    }

    private static String field(String name, String value) {
        String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }
}
