/*
 * Stand-in for the ticket server that the app talks to through remote/NetworkClient: every endpoint
 * of the Retrofit interfaces in dk.garlarex.mobilbillet.remote (GarlarexAPI, GarlaRexUnAuthorizedAPI,
 * GarlaRexUnAuthorizedTimeCheckAPI, GarlaRexVerificationAPI, AuthenticationAPI, LocationApi,
 * ZoneDistanceAPI, MessageSendApi), written from the app's calls and models only.
 * A plain JDK HttpServer on 127.0.0.1 under /api/; all state (customers, tokens, device ids, baskets,
 * tickets, favourites, id images, push registrations) lives in memory and every answer is computed
 * from it and from the made-up data in stubs/server/ticket-server-data.json (stops, zones, products, prices).
 * Times on the wire are "yyyy-MM-dd'T'HH:mm:ss" in UTC, except TimeCheck.ticketTime, the day code's
 * date and the fixed-price products' buyableFrom/buyableTo (Danish time).
 * Settings (system properties): ticketserver.port (0 = any free port), ticketserver.data (data file).
 * Start: see README, "Stand-ins".
 */
package dk.garlarex.ticketserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

public class TicketServer {

    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    public static final TimeZone DANISH = TimeZone.getTimeZone("Europe/Copenhagen");
    private static final String[] TYPES = {"Adult", "Child", "Senior"};
    private static final String[] COUNTS = {"numberOfAdults", "numberOfChildren", "numberOfSeniors"};
    private static TicketServer shared;

    private final HttpServer http;
    private final JsonObject data;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final long started = System.currentTimeMillis();

    // State
    public final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    public final List<String> deviceIds = new ArrayList<>();
    public final Map<String, JsonObject> pushRegistrations = new LinkedHashMap<>();
    private final Map<String, Basket> baskets = new HashMap<>();
    private final Map<String, byte[]> idImages = new HashMap<>();
    /** Text messages the server has sent (the temporary passwords). */
    public final List<String> sentMessages = new ArrayList<>();
    public volatile boolean available = true;
    private int nextId = 1;

    public static class Customer {
        public final JsonObject profile = new JsonObject();
        String password, temporaryPassword;
        final Map<String, List<JsonObject>> tickets = new LinkedHashMap<>();
        final Map<String, List<JsonObject>> favorites = new LinkedHashMap<>();

        Customer() {
            for (String kind : new String[]{"singleTripTickets", "multiTripTickets", "multiTripIssuedTickets", "fixedPriceTickets", "seasonTickets"}) {
                tickets.put(kind, new ArrayList<JsonObject>());
            }
            for (String kind : new String[]{"singleTripTickets", "multiTripTickets", "seasonTickets"}) {
                favorites.put(kind, new ArrayList<JsonObject>());
            }
        }
    }

    private static class Token {
        final Customer customer;
        final long expires;

        Token(Customer customer, long expires) {
            this.customer = customer;
            this.expires = expires;
        }
    }

    private static class Basket {
        final String kind;
        final Customer customer;
        final JsonObject request, basket;

        Basket(String kind, Customer customer, JsonObject request, JsonObject basket) {
            this.kind = kind;
            this.customer = customer;
            this.request = request;
            this.basket = basket;
        }
    }

    /** An answer other than 2xx, with the error name that remote/NetworkingError reads. */
    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    public TicketServer(int port) throws IOException {
        String file = System.getProperty("ticketserver.data", "stubs/server/ticket-server-data.json");
        data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (Throwable t) {
                t.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    /** The base URL for the app's setting, http://127.0.0.1:port/api/. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Lets every issued token run out, so the next authorized call gets 401. */
    public synchronized void expireTokens() {
        for (Map.Entry<String, Token> entry : tokens.entrySet()) {
            entry.setValue(new Token(entry.getValue().customer, 0));
        }
    }

    /**
     * One server per test run, on the port of setting ticketserver.port (any free port if unset);
     * it points the app's setting mobilbillet.api at itself.
     */
    public static synchronized TicketServer shared() throws IOException {
        if (shared == null) {
            try {
                shared = new TicketServer(Integer.getInteger("ticketserver.port", 0));
            } catch (java.net.BindException e) {
                // Another Robolectric sandbox of this run holds that port: this one gets its own server
                shared = new TicketServer(0);
            }
            System.setProperty("mobilbillet.api", shared.url());
        }
        return shared;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        TicketServer server = new TicketServer(Integer.getInteger("ticketserver.port", 8080));
        System.out.println("Ticket server stand-in at " + server.url() + " (start the app with -Dmobilbillet.api=" + server.url() + ")");
        Thread.currentThread().join();
    }

    // --- HTTP ---

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        byte[] body = read(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Object result;
        try {
            synchronized (this) {
                if (path.startsWith("/pages/")) {
                    JsonObject page = find(data.getAsJsonArray("textPages"), "name", path.substring(7));
                    result = "<html><body><h1>" + page.get("title").getAsString() + "</h1><p>" + page.get("body").getAsString() + "</p></body></html>";
                    contentType = "text/html; charset=utf-8";
                } else if (path.startsWith("/api/")) {
                    result = route(exchange.getRequestMethod() + " " + path.substring(5), query, body, contentType, auth);
                    contentType = result instanceof byte[] ? "image/jpeg" : result instanceof Integer ? "text/plain" : "application/json; charset=utf-8";
                } else {
                    throw new Failure(404, "NotFound");
                }
            }
        } catch (Failure failure) {
            JsonObject error = new JsonObject();
            error.addProperty("error", failure.getMessage());
            error.addProperty("errorType", failure.getMessage());
            send(exchange, failure.status, "application/json; charset=utf-8", gson.toJson(error).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (result == null) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        byte[] bytes = result instanceof byte[] ? (byte[]) result
                : (result instanceof JsonElement ? gson.toJson((JsonElement) result) : String.valueOf(result)).getBytes(StandardCharsets.UTF_8);
        send(exchange, 200, contentType, bytes);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String call, Map<String, String> query, byte[] body, String contentType, String auth) {
        JsonObject in = body.length > 0 && contentType != null && contentType.startsWith("application/json")
                ? new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        switch (call) {
            // Open to everyone
            case "POST v1/system/config/get": return passwordRequirements();
            case "POST v1/account/mail/isvalid": return obj("valid", str(in, "mailAddress") != null && str(in, "mailAddress").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"));
            case "POST v1/user/recovery/phonenumber": return sendTemporaryPassword(in);
            case "POST v1/customer/create": return createCustomer(in);
            case "POST v1/content/get": return textPages();
            case "GET v1/time/current": return obj("utcTime", format(new Date(), UTC), "ticketTime", format(new Date(), DANISH));
            case "GET v1/status": return status(query);
            case "GET v1/device/id/new": return newDeviceId();
            case "POST v1/user/login/phonenumber": return login(in);
            case "GET v1/travelinfo/location": return searchLocations(query.get("query"));
            case "GET v1/travelinfo/nearbylocation": return nearbyLocations(query);
            case "GET v2/orderinfo/zonedistance": return zoneDistance(query.get("fromZone"), query.get("viaZoneId"), query.get("toZone"));
            case "GET v2/orderinfo/singletrip": return orderInfo("singleTrip");
            case "GET v2/orderinfo/multitrip": return orderInfo("multiTrip");
            case "GET v3/orderinfo/fixedpriceproducts": return fixedPriceProducts();
            case "GET v1/orderinfo/season": return data.getAsJsonObject("season").get("types");
            case "GET v1/tickets/season/idTypes": return data.getAsJsonObject("season").get("idTypes");
            case "GET v2/daycode/current": return dayCode();
            case "POST v1/push/register": return registerForPush(in);
            default:
        }
        // Baskets: made before the approve screen asks for the login, so a logged-out app's basket belongs to nobody until confirmed
        Customer buyer = auth == null ? null : customer(auth);
        switch (call) {
            case "POST v2/order/singletrip": return orderSingleTrip(buyer, in);
            case "POST v2/order/multitrip": return orderMultiTrip(buyer, in);
            case "POST v3/order/fixedprice": return orderFixedPrice(buyer, in);
            case "POST v1/order/season": return orderSeason(buyer, in);
            default:
        }
        // The customer's own: a valid bearer token is needed
        Customer customer = customer(auth);
        switch (call) {
            case "POST v1/customer/profile/get": return customer.profile;
            case "POST v1/customer/profile/update": return updateProfile(customer, in);
            case "POST v1/account/setpassword": return setPassword(customer, str(in, "password"));
            case "POST v2/order/multitrip/issueticket": return issueClips(customer, in, false);
            case "POST v3/order/multitrip/confirmticket": return issueClips(customer, in, true);
            case "POST v2/order/dibs/confirm": case "POST v3/order/mobilepay/confirm": return confirm(customer, in);
            case "GET v5/tickets": return inventory(customer, query);
            case "POST v1/favorite/list": return favorites(customer);
            case "POST v1/favorite/delete": return deleteFavorite(customer, form(new String(body, StandardCharsets.UTF_8)).get("id"));
            case "POST v1/tickets/idImage": return uploadIdImage(customer, multipart(contentType, body));
            case "GET v1/tickets/idImage": return downloadIdImage(customer, query.get("controlCode"));
            default: throw new Failure(404, "NotFound");
        }
    }

    // --- Accounts ---

    private JsonObject passwordRequirements() {
        return obj("customers", obj("passwords", obj("minimumLength", data.get("passwordMinimumLength").getAsInt())));
    }

    private Object createCustomer(JsonObject in) {
        String key = str(in, "countryCode") + " " + str(in, "phoneNumber");
        if (str(in, "phoneNumber") == null || customers.containsKey(key)) {
            throw new Failure(409, "UsernameAlreadyTaken");
        }
        checkPassword(str(in, "password"));
        Customer customer = new Customer();
        customer.password = str(in, "password");
        customer.profile.addProperty("phoneNumberCountryCode", str(in, "countryCode"));
        customer.profile.addProperty("phoneNumber", str(in, "phoneNumber"));
        for (String field : new String[]{"name", "birthday", "email", "paymentProvider", "paymentToken"}) {
            customer.profile.addProperty(field, str(in, field));
        }
        customers.put(key, customer);
        return new JsonObject();
    }

    private void checkPassword(String password) {
        if (password == null || password.length() < data.get("passwordMinimumLength").getAsInt()) {
            throw new Failure(400, "PasswordTooShort");
        }
    }

    private Object sendTemporaryPassword(JsonObject in) {
        Customer customer = customers.get(str(in, "countryCode") + " " + str(in, "phoneNumber"));
        if (customer == null) {
            throw new Failure(404, "UserNotFound");
        }
        customer.temporaryPassword = String.format(Locale.US, "%06d", random.nextInt(1000000));
        sentMessages.add("+" + str(in, "countryCode") + " " + str(in, "phoneNumber") + ": " + customer.temporaryPassword);
        return null;
    }

    private JsonObject login(JsonObject in) {
        Customer customer = customers.get(str(in, "countryCode") + " " + str(in, "PhoneNumber"));
        String password = str(in, "password");
        if (customer == null || password == null || !(password.equals(customer.password) || password.equals(customer.temporaryPassword))) {
            throw new Failure(422, "invalid_grant");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Token(customer, System.currentTimeMillis() + data.get("tokenMinutes").getAsLong() * 60000));
        return obj("token", token);
    }

    private Customer customer(String auth) {
        Token token = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
        if (token == null || token.expires < System.currentTimeMillis()) {
            throw new Failure(401, "HTTP_401");
        }
        return token.customer;
    }

    private Object updateProfile(Customer customer, JsonObject in) {
        for (String field : new String[]{"name", "birthday", "email", "paymentProvider", "paymentToken"}) {
            if (str(in, field) != null) {
                customer.profile.addProperty(field, str(in, field));
            }
        }
        return null;
    }

    private Object setPassword(Customer customer, String password) {
        checkPassword(password);
        customer.password = password;
        customer.temporaryPassword = null;
        return null;
    }

    // --- App, device and content ---

    private JsonObject status(Map<String, String> query) {
        String[] have = String.valueOf(query.get("version")).split("\\."), need = data.get("minimumAppVersion").getAsString().split("\\.");
        int compare = 0;
        for (int i = 0; compare == 0 && i < Math.max(have.length, need.length); i++) {
            compare = Integer.compare(i < have.length && have[i].matches("\\d+") ? Integer.parseInt(have[i]) : 0,
                    i < need.length ? Integer.parseInt(need[i]) : 0);
        }
        return obj("available", available, "shouldUpgrade", compare < 0,
                "message", available ? null : data.get("unavailableMessage").getAsString());
    }

    private JsonObject newDeviceId() {
        String id = UUID.randomUUID().toString();
        deviceIds.add(id);
        return obj("deviceId", id);
    }

    private Object registerForPush(JsonObject in) {
        String key = str(in, "deviceId") != null ? str(in, "deviceId") : str(in, "registrationId");
        if (key == null) {
            throw new Failure(400, "Unknown");
        }
        pushRegistrations.put(key, in);
        return null;
    }

    private JsonArray textPages() {
        JsonArray pages = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("textPages")) {
            JsonObject page = new JsonParser().parse(element.toString()).getAsJsonObject();
            if (page.get("browsable").getAsBoolean()) {
                page.addProperty("url", url().replace("/api/", "/pages/") + page.get("name").getAsString());
            }
            pages.add(page);
        }
        return pages;
    }

    private JsonObject dayCode() {
        Calendar today = Calendar.getInstance(DANISH);
        int day = today.get(Calendar.DAY_OF_YEAR), year = today.get(Calendar.YEAR);
        JsonArray colors = data.getAsJsonArray("dayCodeColors");
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        return obj("date", format(today.getTime(), DANISH), "textCode", "" + (char) ('A' + (day * 7 + year) % 26) + (char) ('A' + (day * 11) % 26),
                "colorCode", colors.get((day + year) % colors.size()).getAsString());
    }

    // --- Travel locations and zones ---

    private JsonArray searchLocations(String text) {
        JsonArray result = new JsonArray();
        for (JsonElement stop : data.getAsJsonArray("stops")) {
            if (text != null && !text.trim().isEmpty() && str(stop.getAsJsonObject(), "name").toLowerCase(Locale.ROOT).contains(text.trim().toLowerCase(Locale.ROOT))) {
                result.add(location(stop.getAsJsonObject()));
            }
        }
        return result;
    }

    /** xCoord and yCoord are longitude and latitude times a million. */
    private JsonArray nearbyLocations(Map<String, String> query) {
        final double lon = Integer.parseInt(query.get("xCoord")) / 1e6, lat = Integer.parseInt(query.get("yCoord")) / 1e6;
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement stop : data.getAsJsonArray("stops")) {
            if (meters(stop.getAsJsonObject(), lat, lon) <= Integer.parseInt(query.get("maxRadius"))) {
                near.add(stop.getAsJsonObject());
            }
        }
        Collections.sort(near, (a, b) -> Double.compare(meters(a, lat, lon), meters(b, lat, lon)));
        JsonArray result = new JsonArray();
        for (JsonObject stop : near) {
            result.add(location(stop));
        }
        return result;
    }

    private static double meters(JsonObject stop, double lat, double lon) {
        double dLat = Math.toRadians(stop.get("lat").getAsDouble() - lat), dLon = Math.toRadians(stop.get("lon").getAsDouble() - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(stop.get("lat").getAsDouble())) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonObject location(JsonObject stop) {
        return obj("id", str(stop, "id"), "name", str(stop, "name"), "zone", str(stop, "zone"));
    }

    private JsonObject zone(String number) {
        JsonObject zone = number == null ? null : find(data.getAsJsonArray("zones"), "zone", number);
        if (zone == null) {
            throw new Failure(404, "ZoneNotFound");
        }
        return zone;
    }

    /** Zones counted from start to end, both included; a via zone adds its detour. */
    private int zoneDistance(String from, String via, String to) {
        if (via != null && !via.isEmpty()) {
            return zoneDistance(from, null, via) + zoneDistance(via, null, to) - 1;
        }
        JsonObject a = zone(from), b = zone(to);
        return 1 + Math.max(Math.abs(a.get("x").getAsInt() - b.get("x").getAsInt()), Math.abs(a.get("y").getAsInt() - b.get("y").getAsInt()));
    }

    private JsonObject orderInfo(String product) {
        JsonObject info = data.getAsJsonObject(product);
        return obj("minZoneDistance", info.get("minZones").getAsInt(), "maxZoneDistance", info.get("maxZones").getAsInt());
    }

    /** The zone count of a trip: given, or from start (via) to end, never under the minimum; checked against the maximum. */
    private int zonesOf(String product, JsonElement given, String start, String via, String end) {
        JsonObject info = data.getAsJsonObject(product);
        int zones = given != null && !given.isJsonNull() ? given.getAsInt() : Math.max(info.get("minZones").getAsInt(), zoneDistance(start, via, end));
        if (zones < info.get("minZones").getAsInt() || zones > info.get("maxZones").getAsInt()) {
            throw new Failure(400, "InvalidZoneNumber");
        }
        return zones;
    }

    private int zoneColor(int zones) {
        return data.getAsJsonArray("zoneColors").get(zones - 1).getAsInt();
    }

    // --- Baskets ---

    private int price(JsonObject prices, JsonObject in, int zones) {
        int price = 0, passengers = 0;
        for (int i = 0; i < TYPES.length; i++) {
            int count = num(in, COUNTS[i]);
            passengers += count;
            price += count * prices.getAsJsonArray(TYPES[i]).get(zones - 1).getAsInt();
        }
        if (passengers == 0) {
            throw new Failure(400, "NoPassengers");
        }
        return price;
    }

    private JsonObject newBasket(String kind, Customer customer, JsonObject in, JsonObject basket) {
        String orderId = String.valueOf(100000 + nextId++);
        basket.addProperty("orderId", orderId);
        baskets.put(orderId, new Basket(kind, customer, in, basket));
        return basket;
    }

    /** Adds a route (start, optional via, end) to a basket or ticket: addresses, zone numbers and names. */
    private void addRoute(JsonObject out, JsonObject in, String... parts) {
        for (String part : parts) {
            String number = str(in, part + "Zone");
            if (number != null) {
                out.addProperty(part + "Zone", Integer.parseInt(number));
                out.addProperty(part + "ZoneName", str(zone(number), "name"));
                out.addProperty(part + "Address", str(in, part + "Address"));
            }
        }
    }

    private JsonObject orderSingleTrip(Customer customer, JsonObject in) {
        zone(str(in, "startZone"));
        int zones = zonesOf("singleTrip", in.get("numberOfZones"), str(in, "startZone"), str(in, "viaZone"), str(in, "endZone"));
        JsonObject info = data.getAsJsonObject("singleTrip");
        Date from = parse(str(in, "validFrom"), UTC);
        JsonObject basket = obj("price", price(info.getAsJsonObject("prices"), in, zones), "numberOfZones", zones,
                "validFrom", format(from, UTC), "validTo", format(plusMinutes(from, info.getAsJsonArray("validMinutes").get(zones - 1).getAsInt()), UTC));
        copyCounts(in, basket);
        addRoute(basket, in, "start", "via", "end");
        return newBasket("single", customer, in, basket);
    }

    private JsonObject orderMultiTrip(Customer customer, JsonObject in) {
        String type = str(in, "passengerType");
        JsonObject info = data.getAsJsonObject("multiTrip");
        int zones = zonesOf("multiTrip", in.get("numberOfZones"), null, null, null);
        if (type == null || !info.getAsJsonObject("prices").has(type)) {
            throw new Failure(400, "ProductNotFound");
        }
        return newBasket("multi", customer, in, obj("passengerType", type, "numberOfZones", zones,
                "initialNumberOfTrips", info.get("trips").getAsInt(), "price", info.getAsJsonObject("prices").getAsJsonArray(type).get(zones - 1).getAsInt()));
    }

    /** A trip from the customer's clipcard: the basket first, then (confirm) the ticket itself. */
    private JsonObject issueClips(Customer customer, JsonObject in, boolean confirm) {
        JsonObject card = null;
        for (JsonObject candidate : customer.tickets.get("multiTripTickets")) {
            card = candidate.get("id").getAsInt() == num(in, "ticketId") ? candidate : card;
        }
        if (card == null) {
            throw new Failure(404, "ProductNotFound");
        }
        int clips = num(in, "numberOfClips"), zones = card.get("numberOfZones").getAsInt();
        if (clips < 1 || clips > card.get("tripsLeft").getAsInt()) {
            throw new Failure(400, "NotEnoughTrips");
        }
        Date from = parse(str(in, "validFrom"), UTC);
        String validTo = format(plusMinutes(from, data.getAsJsonObject("singleTrip").getAsJsonArray("validMinutes").get(zones - 1).getAsInt()), UTC);
        JsonObject start = zone(str(in, "startZone"));
        if (!confirm) {
            return obj("startAddress", str(in, "startAddress"), "startZone", str(in, "startZone"), "startZoneName", str(start, "name"),
                    "validFrom", format(from, UTC), "validTo", validTo, "numberOfClips", clips);
        }
        card.addProperty("tripsLeft", card.get("tripsLeft").getAsInt() - clips);
        JsonObject ticket = ticket(customer, "MultiTrip", from, validTo);
        ticket.addProperty(COUNTS[indexOf(str(card, "passengerType"))], clips);
        addRoute(ticket, in, "start");
        ticket.addProperty("numberOfZones", zones);
        ticket.addProperty("zoneColorCode", card.get("zoneColorCode").getAsInt());
        ticket.addProperty("deviceId", str(in, "deviceId"));
        customer.tickets.get("multiTripIssuedTickets").add(ticket);
        return null;
    }

    private JsonObject orderFixedPrice(Customer customer, JsonObject in) {
        JsonObject product = null;
        for (JsonElement candidate : fixedPriceProducts()) {
            product = candidate.getAsJsonObject().get("id").getAsInt() == num(in, "productId") ? candidate.getAsJsonObject() : product;
        }
        if (product == null) {
            throw new Failure(404, "ProductNotFound");
        }
        Date productFrom = parse(str(product, "validFrom"), UTC), productTo = parse(str(product, "validTo"), UTC);
        Date from = in.has("validFrom") ? parse(str(in, "validFrom"), UTC) : new Date();
        from = from.before(productFrom) ? productFrom : from;
        Date to = plusMinutes(from, product.get("validMinutes").getAsInt());
        if (!from.before(productTo)) {
            throw new Failure(400, "ProductNotFound");
        }
        int price = 0, passengers = 0;
        for (int i = 0; i < TYPES.length; i++) {
            passengers += num(in, COUNTS[i]);
            price += Math.round(num(in, COUNTS[i]) * product.get("price" + TYPES[i]).getAsFloat());
        }
        if (passengers == 0) {
            throw new Failure(400, "NoPassengers");
        }
        JsonObject basket = obj("price", price, "name", str(product, "name"), "otherText", str(product, "otherText"),
                "validTravelArea", str(product, "validTravelArea"), "validFrom", format(from, UTC), "validTo", format(to.after(productTo) ? productTo : to, UTC));
        copyCounts(in, basket);
        return newBasket("fixed", customer, in, basket);
    }

    private JsonArray fixedPriceProducts() {
        JsonArray products = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("fixedPriceProducts")) {
            JsonObject product = new JsonParser().parse(element.toString()).getAsJsonObject();
            Date from = plusMinutes(new Date(started), product.remove("fromDays").getAsInt() * 1440);
            Date to = plusMinutes(new Date(started), product.remove("toDays").getAsInt() * 1440);
            product.addProperty("validFrom", format(from, UTC));
            product.addProperty("validTo", format(to, UTC));
            // Read by the app's Gson as dates in its own (Danish) time zone
            product.addProperty("buyableFrom", format(from, DANISH));
            product.addProperty("buyableTo", format(to, DANISH));
            products.add(product);
        }
        return products;
    }

    /** The season dates come shifted to UTC like the others (TicketHelper.prepareDateForServer); the days count both ends. */
    private JsonObject orderSeason(Customer customer, JsonObject in) {
        JsonObject season = data.getAsJsonObject("season");
        JsonObject type = find(season.getAsJsonArray("types"), "id", str(in, "seasonTicketTypeId"));
        if (type == null) {
            throw new Failure(404, "ProductNotFound");
        }
        Date from = parse(str(in, "validFrom"), UTC), to = parse(str(in, "validTo"), UTC);
        int days = (int) Math.round((to.getTime() - from.getTime()) / 86400000.0) + 1;
        if (days < type.get("minimumValidDays").getAsInt() || days > type.get("maximumValidDays").getAsInt()) {
            throw new Failure(400, "InvalidValidDays");
        }
        JsonObject id = in.getAsJsonObject("customerIdentification");
        if (id == null || find(season.getAsJsonArray("idTypes"), "id", str(id, "idTypeId")) == null) {
            throw new Failure(400, "InvalidIdentification");
        }
        zone(str(in, "startZone"));
        int zones = zonesOf("singleTrip", null, str(in, "startZone"), str(in, "viaZone"), str(in, "endZone"));
        JsonObject basket = obj("price", days * price(season.getAsJsonObject("dayPrices"), in, zones), "ticketType", str(type, "name"),
                "customerIdentification", str(id, "idData"), "validFrom", format(from, UTC), "validTo", format(to, UTC), "numberOfZones", zones,
                "numberOfAdults", num(in, "numberOfAdults"), "numberOfSeniors", num(in, "numberOfSeniors"), "numberOfChildrens", num(in, "numberOfChildren"),
                "validDays", days, "seasonTicketTypeId", type.get("id").getAsInt(), "deviceId", str(in, "deviceId"));
        addRoute(basket, in, "start", "via", "end");
        return newBasket("season", customer, in, basket);
    }

    // --- Confirming: baskets become tickets ---

    private Object confirm(Customer customer, JsonObject in) {
        Basket order = baskets.get(str(in, "orderId"));
        if (order == null || (order.customer != null && order.customer != customer)) {
            throw new Failure(404, "OrderNotFound");
        }
        baskets.remove(str(in, "orderId"));
        if (order.kind.equals("season")) {
            order.basket.addProperty("numberOfChildren", num(order.basket, "numberOfChildrens"));
        }
        JsonObject basket = order.basket, request = order.request, ticket, favorite = null;
        String orderId = str(basket, "orderId");
        if (order.kind.equals("multi")) {
            ticket = obj("id", nextId++, "passengerType", str(basket, "passengerType"), "numberOfZones", basket.get("numberOfZones").getAsInt(),
                    "tripsLeft", basket.get("initialNumberOfTrips").getAsInt(), "price", basket.get("price").getAsInt(),
                    "zoneColorCode", zoneColor(basket.get("numberOfZones").getAsInt()));
            customer.tickets.get("multiTripTickets").add(ticket);
            favorite = obj("passengerType", str(basket, "passengerType"));
        } else {
            ticket = ticket(customer, order.kind.equals("fixed") ? "FixedPrice" : order.kind.equals("season") ? "FullTime" : "Regular",
                    parse(str(basket, "validFrom"), UTC), str(basket, "validTo"));
            copyCounts(basket, ticket);
            ticket.addProperty("price", basket.get("price").getAsInt());
            ticket.addProperty("deviceId", str(request, "deviceId"));
            if (order.kind.equals("fixed")) {
                JsonObject product = find(data.getAsJsonArray("fixedPriceProducts"), "id", str(request, "productId"));
                for (String field : new String[]{"name", "otherText", "validTravelArea", "intColor", "hexRgbColor"}) {
                    ticket.add(field, product.get(field));
                }
                JsonArray barcodes = new JsonArray();
                for (int i = 1; i <= num(basket, "numberOfAdults") + num(basket, "numberOfChildren") + num(basket, "numberOfSeniors"); i++) {
                    barcodes.add(ticket.get("controlCode").getAsString() + i);
                }
                ticket.add("barcodes", barcodes);
                customer.tickets.get("fixedPriceTickets").add(ticket);
            } else {
                int zones = basket.get("numberOfZones").getAsInt();
                ticket.addProperty("numberOfZones", zones);
                ticket.addProperty("zoneColorCode", zoneColor(zones));
                favorite = obj("passengerType", passengerType(basket), "startStopTitle", str(request, "startAddress"), "startZoneId", str(request, "startZone"),
                        "viaStopTitle", str(request, "viaAddress"), "viaZoneId", str(request, "viaZone"),
                        "endStopTitle", str(request, "endAddress"), "endZoneId", str(request, "endZone"));
                copyCounts(basket, favorite);
                if (order.kind.equals("single")) {
                    addRoute(ticket, request, "start", "via", "end");
                    customer.tickets.get("singleTripTickets").add(ticket);
                } else {
                    JsonObject id = request.getAsJsonObject("customerIdentification");
                    ticket.addProperty("typeName", str(basket, "ticketType"));
                    ticket.add("customerIdentification", obj("data", str(id, "idData"), "idTypeId", num(id, "idTypeId")));
                    for (String part : new String[]{"start", "via", "end"}) {
                        ticket.add(part + "ZoneName", basket.get(part + "ZoneName"));
                    }
                    ticket.addProperty("infoText", str(find(data.getAsJsonObject("season").getAsJsonArray("types"), "id", str(request, "seasonTicketTypeId")), "infoText"));
                    ticket.add("invalidTimeSpans", new JsonArray());
                    customer.tickets.get("seasonTickets").add(ticket);
                    favorite.addProperty("numberOfValidDays", basket.get("validDays").getAsInt());
                    favorite.addProperty("seasonTicketTypeId", basket.get("seasonTicketTypeId").getAsInt());
                    favorite.addProperty("identificationTypeId", num(id, "idTypeId"));
                    favorite.addProperty("identificationString", str(id, "idData"));
                    if ("Image".equals(str(find(data.getAsJsonObject("season").getAsJsonArray("idTypes"), "id", str(id, "idTypeId")), "inputType"))) {
                        favorite.addProperty("identificationImageControlCode", ticket.get("controlCode").getAsString());
                    }
                }
            }
        }
        if (favorite != null && in.has("addToFavorites") && in.get("addToFavorites").getAsBoolean()) {
            favorite.addProperty("id", orderId);
            favorite.addProperty("numberOfZones", ticket.get("numberOfZones").getAsInt());
            favorite.addProperty("zoneColorCode", ticket.get("zoneColorCode").getAsInt());
            favorite.addProperty("price", basket.get("price").getAsInt());
            customer.favorites.get(order.kind.equals("single") ? "singleTripTickets" : order.kind.equals("multi") ? "multiTripTickets" : "seasonTickets").add(favorite);
        }
        return null;
    }

    private JsonObject ticket(Customer customer, String type, Date from, String validTo) {
        return obj("id", nextId++, "purchaserName", str(customer.profile, "name"), "type", type, "validFrom", format(from, UTC), "validTo", validTo,
                "controlCode", 1000000000L + random.nextInt(900000000) * 10L + nextId % 10);
    }

    /** Valid tickets (and clipcards with trips left), plus the newest maxExpiredTickets of each kind that have run out. */
    private JsonObject inventory(Customer customer, Map<String, String> query) {
        int maxExpired = query.containsKey("maxExpiredTickets") ? Integer.parseInt(query.get("maxExpiredTickets")) : Integer.MAX_VALUE;
        Date now = new Date();
        JsonObject inventory = new JsonObject();
        for (Map.Entry<String, List<JsonObject>> kind : customer.tickets.entrySet()) {
            JsonArray list = new JsonArray();
            int expired = 0;
            for (int i = kind.getValue().size() - 1; i >= 0; i--) {
                JsonObject ticket = kind.getValue().get(i);
                boolean valid = ticket.has("validTo") ? parse(str(ticket, "validTo"), UTC).after(now) : ticket.get("tripsLeft").getAsInt() > 0;
                if (valid || (ticket.has("validTo") && expired++ < maxExpired)) {
                    list.add(ticket);
                }
            }
            inventory.add(kind.getKey(), list);
        }
        return inventory;
    }

    private JsonObject favorites(Customer customer) {
        JsonObject inventory = new JsonObject();
        for (Map.Entry<String, List<JsonObject>> kind : customer.favorites.entrySet()) {
            inventory.add(kind.getKey(), gson.toJsonTree(kind.getValue()));
        }
        return inventory;
    }

    private Object deleteFavorite(Customer customer, String id) {
        for (List<JsonObject> list : customer.favorites.values()) {
            for (Iterator<JsonObject> it = list.iterator(); it.hasNext(); ) {
                if (str(it.next(), "id").equals(id)) {
                    it.remove();
                    return null;
                }
            }
        }
        throw new Failure(404, "OrderNotFound");
    }

    // --- Season id images ---

    /** 409 while the customer has no season ticket with that control code. */
    private Object uploadIdImage(Customer customer, Map<String, byte[]> parts) {
        String controlCode = parts.containsKey("controlCode") ? new String(parts.get("controlCode"), StandardCharsets.UTF_8).trim() : null;
        if (!parts.containsKey("image") || seasonTicket(customer, controlCode) == null) {
            throw new Failure(409, "Conflict");
        }
        idImages.put(controlCode, parts.get("image"));
        return new JsonPrimitive("Uploaded");
    }

    private Object downloadIdImage(Customer customer, String controlCode) {
        if (seasonTicket(customer, controlCode) == null || !idImages.containsKey(controlCode)) {
            throw new Failure(404, "NotFound");
        }
        return idImages.get(controlCode);
    }

    private static JsonObject seasonTicket(Customer customer, String controlCode) {
        for (JsonObject ticket : customer.tickets.get("seasonTickets")) {
            if (ticket.get("controlCode").getAsString().equals(controlCode)) {
                return ticket;
            }
        }
        return null;
    }

    // --- Helpers ---

    private static void copyCounts(JsonObject from, JsonObject to) {
        for (String count : COUNTS) {
            to.addProperty(count, num(from, count));
        }
    }

    private static int indexOf(String type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(type)) {
                return i;
            }
        }
        return 0;
    }

    /** One passenger gives their type; any other party is a Group. */
    private static String passengerType(JsonObject basket) {
        int total = 0, last = 0;
        for (int i = 0; i < COUNTS.length; i++) {
            total += num(basket, COUNTS[i]);
            last = num(basket, COUNTS[i]) > 0 ? i : last;
        }
        return total == 1 ? TYPES[last] : "Group";
    }

    private static Date plusMinutes(Date date, int minutes) {
        return new Date(date.getTime() + minutes * 60000L);
    }

    public static String format(Date date, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(zone);
        return format.format(date);
    }

    private static Date parse(String text, TimeZone zone) {
        if (text == null) {
            return new Date();
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(zone);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new Failure(400, "InvalidDate");
        }
    }

    private static String str(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static int num(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? 0 : element.getAsInt();
    }

    private static JsonObject find(JsonArray array, String field, String value) {
        for (JsonElement element : array) {
            if (value != null && value.equals(str(element.getAsJsonObject(), field))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** A JSON object from name, value pairs. */
    private static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof JsonElement) {
                object.add((String) pairs[i], (JsonElement) value);
            } else if (value instanceof Number) {
                object.addProperty((String) pairs[i], (Number) value);
            } else if (value instanceof Boolean) {
                object.addProperty((String) pairs[i], (Boolean) value);
            } else if (value != null) {
                object.addProperty((String) pairs[i], value.toString());
            }
        }
        return object;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] parts = pair.split("=", 2);
                try {
                    values.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return values;
    }

    /** The parts of a multipart/form-data body by their name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) {
            return parts;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n"), name = part.indexOf("name=\"");
            if (split > 0 && name > 0 && name < split) {
                String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }
}
