// Stand-in for the charity's donation service (donor, zip lookup and pickup APIs, deal and
// schedule-pickup pages), a server that can't be had here. A small working replacement on this
// machine: its stores, deals and zip table are seeded from stubs/donationservice/data, and donors,
// devices, messages and donations live in memory while it runs.
package donationservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class DonationServer {
    public static final int DEFAULT_PORT = 8089;
    /** A donor is in the service area when a store lies within this many metres. */
    static final double SERVICE_RADIUS_METRES = 40000;

    private final HttpServer http;
    private final List<JsonObject> stores = new ArrayList<JsonObject>();
    private final List<JsonObject> deals = new ArrayList<JsonObject>();
    private final Map<String, String> stateOfZipPrefix = new HashMap<String, String>();
    private final Map<String, String> territoryOfState = new HashMap<String, String>();
    private final Map<String, JsonObject> donors = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<String, JsonObject>();
    private final List<JsonObject> messages = new ArrayList<JsonObject>();
    private final List<JsonObject> donations = new ArrayList<JsonObject>();
    /** Receipt mails sent, each as "donationId to e-mail". */
    public final List<String> receiptsSent = new ArrayList<String>();
    private int nextId = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port, new File("stubs/donationservice/data"));
        System.out.println("Donation service stand-in listening on http://localhost:" + port);
    }

    public static DonationServer start(int port, File dataDir) throws IOException {
        DonationServer server = new DonationServer(port, dataDir);
        server.http.start();
        return server;
    }

    private DonationServer(int port, File dataDir) throws IOException {
        for (JsonElement store : read(new File(dataDir, "stores.json")).getAsJsonArray()) stores.add(store.getAsJsonObject());
        for (JsonElement deal : read(new File(dataDir, "deals.json")).getAsJsonArray()) deals.add(deal.getAsJsonObject());
        JsonObject zipInfo = read(new File(dataDir, "zipinfo.json")).getAsJsonObject();
        for (Map.Entry<String, JsonElement> prefix : zipInfo.getAsJsonObject("prefixes").entrySet())
            stateOfZipPrefix.put(prefix.getKey(), prefix.getValue().getAsString());
        for (Map.Entry<String, JsonElement> territory : zipInfo.getAsJsonObject("territories").entrySet())
            for (JsonElement state : territory.getValue().getAsJsonArray())
                territoryOfState.put(state.getAsString(), territory.getKey());
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
    }

    public void stop() {
        http.stop(0);
    }

    private static JsonElement read(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        InputStream in = exchange.getRequestBody();
        params.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        String host = exchange.getRequestHeaders().getFirst("Host");
        Object reply;
        try {
            if (path.startsWith("/apiservices/zipinfo/")) reply = zipInfo(params);
            else if (path.startsWith("/apiservices/pickup/donategoods/") && method.equals("CancelTicket")) reply = cancelTicket(params);
            else if (path.startsWith("/apiservices/donor/")) reply = donorApi(method, params, host);
            else if (path.equals("/donormobile/Deal")) reply = dealPage(params);
            else if (path.equals("/Donate/Choose")) reply = schedulePickupPage(params);
            else if (path.equals("/Donate/Book")) reply = bookPickup(params);
            else if (path.equals("/backoffice/UpdateDonor")) reply = backOfficeUpdateDonor(params);
            else reply = failure("Unknown method " + path);
        } catch (RuntimeException e) {
            reply = failure("Bad request: " + e);
        }
        boolean html = reply instanceof String;
        byte[] body = (html ? (String) reply : reply.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (html ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object donorApi(String method, Map<String, String> p, String host) {
        switch (method) {
            case "UpdateMobileDonor": return updateDonor(p);
            case "MobileDonor": return mobileDonor(p);
            case "UpdateDevice": return updateDevice(p, host);
            case "NewMessages": return newMessages(p);
            case "AcknowledgeMessages": return acknowledgeMessages(p);
            case "Locations": return locations(p);
            case "Location": return location(p);
            case "Deals": return deals(p);
            case "CreateDropoffTicket": return createDropoffTicket(p);
            case "MyDonations": return myDonations(p);
            case "EmailReceipt": return emailReceipt(p);
            default: return failure("Unknown method " + method);
        }
    }

    // ---- zip lookup

    private JsonObject zipInfo(Map<String, String> p) {
        String zip = p.getOrDefault("ZipCode", "");
        String state = zip.length() >= 3 ? stateOfZipPrefix.get(zip.substring(0, 3)) : null;
        if (state == null) return failure("Zip code " + zip + " was not found.");
        JsonObject info = new JsonObject();
        info.addProperty("ZipCode", zip);
        info.addProperty("State", state);
        info.addProperty("Territory_id", territoryOfState.get(state));
        return success(info);
    }

    // ---- donors and devices

    private JsonObject updateDonor(Map<String, String> p) {
        JsonObject donor = donors.get(p.getOrDefault("DonorGuid", ""));
        if (donor == null || !donor.get("DonorId").getAsString().equals(p.get("DonorId"))) {
            donor = new JsonObject();
            donor.addProperty("DonorId", nextId++);
            donor.addProperty("DonorGuid", UUID.randomUUID().toString());
            donors.put(donor.get("DonorGuid").getAsString(), donor);
        }
        for (String field : new String[]{"FirstName", "LastName", "AddressLine1", "AddressLine2", "City", "State", "Zip",
                "HomePhone", "HomeExtension", "DayPhone", "DayExtension", "Email", "CrossStreet", "OtherInfo", "LocationType"})
            donor.addProperty(field, p.getOrDefault(field, ""));
        for (String field : new String[]{"PrivacySettings", "TerritoryId"})
            donor.addProperty(field, (int) number(p, field));
        double latitude = number(p, "Latitude");
        double longitude = number(p, "Longitude");
        donor.addProperty("Latitude", latitude);
        donor.addProperty("Longitude", longitude);
        JsonObject zip = zipInfo(map("ZipCode", donor.get("Zip").getAsString()));
        if (zip.get("Success").getAsBoolean())
            donor.addProperty("TerritoryId", zip.getAsJsonObject("RetVal").get("Territory_id").getAsInt() / 10);
        JsonObject nearest = nearestStores(latitude, longitude, Double.MAX_VALUE).get(0);
        donor.addProperty("ArcId", nearest.get("ArcId").getAsInt());
        boolean inArea = distance(latitude, longitude, nearest) <= SERVICE_RADIUS_METRES;
        donor.addProperty("InServiceArea", inArea ? 1 : 0);
        donor.addProperty("NoServiceMessage", inArea ? "" : "<html><body><h2>Not in our service area</h2>"
                + "<p>We do not pick up donations at " + donor.get("AddressLine1").getAsString() + " yet. "
                + "The nearest store is " + nearest.get("Name").getAsString() + ", " + nearest.get("Address1").getAsString()
                + ", " + nearest.get("City").getAsString() + ".</p></body></html>");
        return success(donor);
    }

    private JsonObject findDonor(Map<String, String> p) {
        JsonObject donor = donors.get(p.getOrDefault("donorguid", ""));
        return donor != null && donor.get("DonorId").getAsString().equals(p.get("donorid")) ? donor : null;
    }

    private JsonObject mobileDonor(Map<String, String> p) {
        JsonObject donor = findDonor(p);
        return donor == null ? failure("Donor not found.") : success(donor);
    }

    private JsonObject updateDevice(Map<String, String> p, String host) {
        JsonObject device = devices.get(p.getOrDefault("DeviceId", ""));
        if (device == null) {
            device = new JsonObject();
            device.addProperty("DeviceId", String.valueOf(nextId++));
            devices.put(device.get("DeviceId").getAsString(), device);
        }
        for (String field : new String[]{"NotificationId", "SoftwareVersion", "OsVersion", "DeviceName", "DonorGuid"})
            device.addProperty(field, p.getOrDefault(field, ""));
        device.addProperty("DevicePlatform", (int) number(p, "DevicePlatform"));
        JsonObject settings = new JsonObject();
        settings.addProperty("serverProtocol", "http");
        settings.addProperty("serverUrl", host + "/apiservices/donor");
        settings.addProperty("zipMasterServerUrl", host + "/apiservices/zipinfo");
        settings.addProperty("pickupServerUrl", host + "/apiservices/pickup/donategoods");
        settings.addProperty("schedulePickupUrl", "http://" + host + "/Donate/Choose");
        settings.addProperty("dealDetailUrl", "http://" + host + "/donormobile/Deal");
        settings.addProperty("dealListingUrl", "http://" + host + "/donormobile/Deals");
        JsonObject retVal = new JsonObject();
        retVal.add("device", device);
        retVal.add("settings", settings);
        return success(retVal);
    }

    // ---- push messages

    private JsonObject newMessages(Map<String, String> p) {
        if (!devices.containsKey(p.getOrDefault("deviceid", ""))) return failure("Device not found.");
        JsonArray pending = new JsonArray();
        for (JsonObject message : messages)
            if (message.get("DonorDeviceId").getAsString().equals(p.get("deviceid")) && message.get("Acknowledged").getAsString().equals("false"))
                pending.add(message);
        return success(pending);
    }

    private JsonObject acknowledgeMessages(Map<String, String> p) {
        int count = 0;
        for (String id : p.getOrDefault("ids", "").split(";"))
            for (JsonObject message : messages)
                if (message.get("DonorDeviceMessageId").getAsString().equals(id)) {
                    message.addProperty("Acknowledged", "true");
                    count++;
                }
        JsonObject retVal = new JsonObject();
        retVal.addProperty("Acknowledged", count);
        return success(retVal);
    }

    /** Changes a donor's fields, as the office would, and queues an EventType 0 message for each of the donor's devices. */
    private JsonObject backOfficeUpdateDonor(Map<String, String> p) {
        JsonObject donor = null;
        for (JsonObject d : donors.values())
            if (d.get("DonorId").getAsString().equals(p.get("donorid"))) donor = d;
        if (donor == null) return failure("Donor not found.");
        for (Map.Entry<String, String> field : p.entrySet())
            if (donor.has(field.getKey()) && !field.getKey().startsWith("Donor")) donor.addProperty(field.getKey(), field.getValue());
        int queued = 0;
        for (JsonObject device : devices.values())
            if (device.get("DonorGuid").getAsString().equals(donor.get("DonorGuid").getAsString())) {
                JsonObject message = new JsonObject();
                message.addProperty("DonorDeviceMessageId", String.valueOf(nextId++));
                message.addProperty("DonorDeviceId", device.get("DeviceId").getAsString());
                message.addProperty("EventType", 0);
                message.addProperty("Message", "Your profile was updated.");
                message.addProperty("Acknowledged", "false");
                message.addProperty("QueuedDate", today());
                message.addProperty("SentDate", today());
                messages.add(message);
                queued++;
            }
        JsonObject retVal = new JsonObject();
        retVal.addProperty("Queued", queued);
        return success(retVal);
    }

    // ---- stores and deals

    private static double distance(double latitude, double longitude, JsonObject store) {
        double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(store.get("Latitude").getAsDouble());
        double dLat = lat2 - lat1, dLon = Math.toRadians(store.get("Longitude").getAsDouble() - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private List<JsonObject> nearestStores(final double latitude, final double longitude, double radius) {
        List<JsonObject> near = new ArrayList<JsonObject>();
        for (JsonObject store : stores)
            if (distance(latitude, longitude, store) <= radius) near.add(store);
        near.sort(Comparator.comparingDouble(store -> distance(latitude, longitude, store)));
        return near;
    }

    /** A store as the app reads it: without the office's ArcId and TerritoryId. */
    private static JsonObject asLocation(JsonObject store) {
        JsonObject location = store.deepCopy();
        location.remove("ArcId");
        location.remove("TerritoryId");
        return location;
    }

    private JsonObject locations(Map<String, String> p) {
        JsonArray found = new JsonArray();
        for (JsonObject store : nearestStores(Double.parseDouble(p.get("latitude")), Double.parseDouble(p.get("longitude")),
                Double.parseDouble(p.get("radius"))))
            found.add(asLocation(store));
        return success(found);
    }

    private JsonObject store(String locationId) {
        for (JsonObject store : stores)
            if (store.get("LocationId").getAsString().equals(locationId)) return store;
        return null;
    }

    private JsonObject location(Map<String, String> p) {
        JsonObject store = store(p.getOrDefault("locationid", ""));
        return store == null ? failure("Location " + p.get("locationid") + " was not found.") : success(asLocation(store));
    }

    private JsonObject deals(Map<String, String> p) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        List<JsonObject> current = new ArrayList<JsonObject>();
        for (JsonObject deal : deals)
            if (deal.get("TerritoryId").getAsString().equals(p.get("territoryid")) && deal.get("Expires").getAsString().compareTo(today) >= 0)
                current.add(deal);
        if (p.containsKey("latitude")) {
            final double latitude = Double.parseDouble(p.get("latitude")), longitude = Double.parseDouble(p.get("longitude"));
            current.sort(Comparator.comparingDouble(deal -> distance(latitude, longitude, store(deal.get("LocationId").getAsString()))));
        }
        JsonArray found = new JsonArray();
        for (JsonObject deal : current) {
            JsonObject out = new JsonObject();
            out.addProperty("DealId", deal.get("DealId").getAsString());
            out.addProperty("Title", deal.get("Title").getAsString());
            out.addProperty("Body", deal.get("Body").getAsString());
            out.addProperty("ExpirationDateFormatted", reformat(deal.get("Expires").getAsString(), "yyyy-MM-dd"));
            found.add(out);
        }
        return success(found);
    }

    private String dealPage(Map<String, String> p) {
        for (JsonObject deal : deals)
            if (deal.get("DealId").getAsString().equals(p.get("dealid"))) {
                JsonObject store = store(deal.get("LocationId").getAsString());
                return "<html><body><h1>" + deal.get("Title").getAsString() + "</h1><p>" + deal.get("Body").getAsString()
                        + "</p><p>At " + store.get("Name").getAsString() + ", " + store.get("Address1").getAsString()
                        + ". Expires " + reformat(deal.get("Expires").getAsString(), "yyyy-MM-dd") + ".</p></body></html>";
            }
        return "<html><body><h1>Deal not found</h1></body></html>";
    }

    // ---- donations

    private JsonObject newDonation(JsonObject donor, String date, String status, String items, String instructions) {
        JsonObject donation = new JsonObject();
        donation.addProperty("DonationId", String.valueOf(nextId++));
        donation.addProperty("DonorId", donor.get("DonorId").getAsInt());
        donation.addProperty("DonorGUID", donor.get("DonorGuid").getAsString());
        donation.addProperty("TerritoryId", donor.get("TerritoryId").getAsInt());
        donation.addProperty("ArcId", donor.get("ArcId").getAsInt());
        donation.addProperty("DonationDate", date);
        donation.addProperty("Status", status);
        donation.addProperty("DonationType", status.equals("S") ? "P" : status);
        donation.addProperty("Items", items);
        donation.addProperty("Instructions", instructions);
        for (String field : new String[]{"AddressLine1", "AddressLine2", "City", "State", "Zip"})
            donation.addProperty(field, donor.get(field).getAsString());
        donations.add(donation);
        return donation;
    }

    private JsonObject createDropoffTicket(Map<String, String> p) {
        JsonObject donor = donors.get(p.getOrDefault("DonorGUID", ""));
        JsonObject store = store(p.getOrDefault("LocationId", ""));
        if (donor == null || store == null) return failure("Unknown donor or location.");
        JsonObject donation = newDonation(donor, reformat(p.get("DonationDate"), "dd/MM/yyyy"), "D", p.get("Items"),
                "Dropped off at " + store.get("Name").getAsString());
        donation.addProperty("LocationId", store.get("LocationId").getAsInt());
        donation.addProperty("AddressLine1", store.get("Address1").getAsString());
        donation.addProperty("AddressLine2", store.get("Address2").getAsString());
        donation.addProperty("City", store.get("City").getAsString());
        donation.addProperty("State", store.get("State").getAsString());
        donation.addProperty("Zip", store.get("ZipCode").getAsString());
        return success(donation);
    }

    private JsonObject myDonations(Map<String, String> p) {
        if (!donors.containsKey(p.getOrDefault("donorguid", ""))) return failure("Donor not found.");
        JsonArray found = new JsonArray();
        for (JsonObject donation : donations)
            if (donation.get("DonorGUID").getAsString().equals(p.get("donorguid"))) found.add(donation);
        return success(found);
    }

    private JsonObject donation(String donationId) {
        for (JsonObject donation : donations)
            if (donation.get("DonationId").getAsString().equals(donationId)) return donation;
        return null;
    }

    /** Territory_id comes as the donation's territory times ten. */
    private JsonObject cancelTicket(Map<String, String> p) {
        JsonObject donation = donation(p.getOrDefault("Pickup_id", ""));
        if (donation == null || !donation.get("Status").getAsString().equals("S"))
            return failure("No open pickup " + p.get("Pickup_id") + ".");
        if (donation.get("TerritoryId").getAsInt() * 10 != Integer.parseInt(p.get("Territory_id")))
            return failure("Pickup " + p.get("Pickup_id") + " is not in territory " + p.get("Territory_id") + ".");
        donation.addProperty("Status", "C");
        return success(donation);
    }

    private JsonObject emailReceipt(Map<String, String> p) {
        JsonObject donor = donors.get(p.getOrDefault("donorguid", ""));
        JsonObject donation = donation(p.getOrDefault("donationid", ""));
        if (donor == null || donation == null || !donation.get("DonorGUID").getAsString().equals(p.get("donorguid")))
            return failure("Donation not found for this donor.");
        receiptsSent.add(donation.get("DonationId").getAsString() + " to " + donor.get("Email").getAsString());
        JsonObject reply = new JsonObject();
        reply.addProperty("Success", true);
        return reply;
    }

    // ---- schedule pickup pages

    private JsonObject donorById(String donorId) {
        for (JsonObject donor : donors.values())
            if (donor.get("DonorId").getAsString().equals(donorId)) return donor;
        return null;
    }

    private String schedulePickupPage(Map<String, String> p) {
        JsonObject donor = donorById(p.getOrDefault("donorId", ""));
        if (donor == null) return "<html><body><h1>Donor not found</h1></body></html>";
        return "<html><body><h1>Schedule a Pickup</h1>"
                + "<p>" + donor.get("AddressLine1").getAsString() + ", " + donor.get("City").getAsString() + " " + p.get("zip") + "</p>"
                + "<form method=\"post\" action=\"/Donate/Book\">"
                + "<input type=\"hidden\" name=\"donorId\" value=\"" + donor.get("DonorId").getAsString() + "\">"
                + "<p>Date <input type=\"date\" name=\"date\" required></p>"
                + "<p>Items <input type=\"text\" name=\"items\" required></p>"
                + "<p>Instructions <input type=\"text\" name=\"instructions\"></p>"
                + "<button type=\"submit\">Book Pickup</button></form></body></html>";
    }

    private String bookPickup(Map<String, String> p) {
        JsonObject donor = donorById(p.getOrDefault("donorId", ""));
        if (donor == null) return "<html><body><h1>Donor not found</h1></body></html>";
        JsonObject donation = newDonation(donor, reformat(p.get("date"), "yyyy-MM-dd"), "S", p.get("items"), p.getOrDefault("instructions", ""));
        return "<html><body><h1>Pickup booked</h1><p>We will pick up " + donation.get("Items").getAsString()
                + " on " + donation.get("DonationDate").getAsString() + ".</p></body></html>";
    }

    // ---- helpers

    /** A date in the given pattern, as M/d/yyyy. */
    private static String reformat(String date, String pattern) {
        try {
            return new SimpleDateFormat("M/d/yyyy", Locale.US).format(new SimpleDateFormat(pattern, Locale.US).parse(date.trim()));
        } catch (ParseException e) {
            throw new IllegalArgumentException("date " + date + " is not " + pattern);
        }
    }

    private static String today() {
        return new SimpleDateFormat("M/d/yyyy", Locale.US).format(new Date());
    }

    private static double number(Map<String, String> p, String name) {
        String value = p.get(name);
        return value == null || value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    private static Map<String, String> map(String key, String value) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        return map;
    }

    /** name=value pairs joined by '&', URL-encoded; values are trimmed. */
    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim());
        }
        return params;
    }

    private static JsonObject success(JsonElement retVal) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Success", true);
        reply.add("RetVal", retVal);
        return reply;
    }

    private static JsonObject failure(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Success", false);
        reply.addProperty("ErrorMessage", message);
        return reply;
    }
}
