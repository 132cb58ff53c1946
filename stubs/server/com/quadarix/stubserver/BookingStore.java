// Stand-in for the booking web API ({bookingApiUrl} = /{key}/api/booking...): keeps the bookings of
// one solution in memory. Bookable ids are the solution's locations with "bookable": true.
package com.quadarix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class BookingStore {

    private static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter IN_NO_COLON = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /** A reply: HTTP status and body. */
    static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private final Map<String, JsonObject> locations = new LinkedHashMap<>();
    private final Map<String, JsonObject> bookings = new LinkedHashMap<>();

    BookingStore(JsonArray solutionLocations) {
        for (JsonElement e : solutionLocations) {
            JsonObject loc = e.getAsJsonObject();
            locations.put(loc.get("id").getAsString(), loc);
        }
    }

    private static JsonObject props(JsonObject location) {
        return location.getAsJsonObject("properties");
    }

    private static String prop(JsonObject location, String name) {
        JsonElement v = props(location).get(name);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private boolean isBookable(String locationId) {
        JsonObject loc = locationId == null ? null : locations.get(locationId);
        JsonElement b = loc == null ? null : props(loc).get("bookable");
        return b != null && !b.isJsonNull() && b.getAsBoolean();
    }

    /** ISO 8601 with an offset ("...Z", "+01:00" or "+0100"); null when absent or unreadable. */
    static Instant parseTime(String s) {
        if (s == null || s.isEmpty() || s.equals("null")) {
            return null;
        }
        String t = s.replace(' ', '+');  // a '+' that arrived form-decoded
        try {
            return OffsetDateTime.parse(t).toInstant();
        } catch (DateTimeParseException e) {
            try {
                return OffsetDateTime.parse(t, IN_NO_COLON).toInstant();
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    private static boolean overlaps(JsonObject booking, Instant from, Instant to) {
        Instant bFrom = parseTime(booking.get("fromUtc").getAsString());
        Instant bTo = parseTime(booking.get("toUtc").getAsString());
        return (to == null || bFrom.isBefore(to)) && (from == null || bTo.isAfter(from));
    }

    private static String array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement i : items) {
            a.add(i);
        }
        return a.toString();
    }

    private static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Reply(status, o.toString());
    }

    /**
     * @param method  GET, POST or DELETE
     * @param subPath the path after /api/booking ("", "/bookable", "/available", "/userbookings", "/locationbookings")
     */
    synchronized Reply handle(String method, String subPath, Map<String, String> q, String body) {
        switch (method + " " + subPath) {
            case "GET /bookable": {
                List<JsonElement> ids = new ArrayList<>();
                for (String id : locations.keySet()) {
                    if (isBookable(id)) {
                        ids.add(new com.google.gson.JsonPrimitive(id));
                    }
                }
                return new Reply(200, array(ids));
            }
            case "GET /available":
                return available(q);
            case "GET /userbookings": {
                String user = q.get("userId");
                if (user == null) {
                    return error(400, "userId is required");
                }
                List<JsonObject> out = new ArrayList<>();
                for (JsonObject b : bookings.values()) {
                    boolean mine = user.equals(b.has("userID") ? b.get("userID").getAsString() : null)
                            || b.getAsJsonArray("inviteList").contains(new com.google.gson.JsonPrimitive(user));
                    if (mine && overlaps(b, parseTime(q.get("fromUtc")), parseTime(q.get("toUtc")))) {
                        out.add(publicView(b));
                    }
                }
                return new Reply(200, array(out));
            }
            case "GET /locationbookings": {
                String locationId = q.get("locationId");
                if (locationId == null) {
                    return error(400, "locationId is required");
                }
                List<JsonObject> out = new ArrayList<>();
                for (JsonObject b : bookings.values()) {
                    if (locationId.equals(b.get("locationId").getAsString())
                            && overlaps(b, parseTime(q.get("fromUtc")), parseTime(q.get("toUtc")))) {
                        out.add(publicView(b));
                    }
                }
                return new Reply(200, array(out));
            }
            case "POST ":
                return book(body);
            case "DELETE ":
                return cancel(q.get("bookingId"), q.get("locationId"));
            default:
                return error(404, "Unknown booking call: " + method + " " + subPath);
        }
    }

    private Reply available(Map<String, String> q) {
        Instant from = parseTime(q.get("fromUtc"));
        Instant to = parseTime(q.get("toUtc"));
        if (from == null || to == null || !from.isBefore(to)) {
            return error(400, "fromUtc and toUtc must be ISO 8601 times, fromUtc before toUtc");
        }
        List<JsonElement> ids = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : locations.entrySet()) {
            JsonObject loc = e.getValue();
            if (!isBookable(e.getKey())
                    || !matches(q.get("venue"), prop(loc, "venue"))
                    || !matches(q.get("building"), prop(loc, "building"))
                    || !matches(q.get("floor"), prop(loc, "floor"))
                    || !matches(q.get("room"), e.getKey())
                    || (q.get("locationType") != null && !matches(q.get("locationType"), prop(loc, "type"))
                        && !matches(q.get("locationType"), prop(loc, "locationType")))
                    || (q.get("category") != null && !props(loc).getAsJsonObject("categories").has(q.get("category")))) {
                continue;
            }
            boolean free = true;
            for (JsonObject b : bookings.values()) {
                if (e.getKey().equals(b.get("locationId").getAsString()) && overlaps(b, from, to)) {
                    free = false;
                    break;
                }
            }
            if (free) {
                ids.add(new com.google.gson.JsonPrimitive(e.getKey()));
            }
        }
        return new Reply(200, array(ids));
    }

    private static boolean matches(String wanted, String actual) {
        return wanted == null || wanted.equalsIgnoreCase(actual);
    }

    private Reply book(String body) {
        JsonObject in;
        try {
            in = JsonParser.parseString(body == null ? "" : body).getAsJsonObject();
        } catch (RuntimeException e) {
            return error(400, "Body must be a booking JSON object");
        }
        String locationId = in.has("locationId") && !in.get("locationId").isJsonNull() ? in.get("locationId").getAsString() : null;
        if (!isBookable(locationId)) {
            return error(400, "Location is not bookable: " + locationId);
        }
        Instant from = parseTime(in.has("fromUtc") ? in.get("fromUtc").getAsString() : null);
        Instant to = parseTime(in.has("toUtc") ? in.get("toUtc").getAsString() : null);
        if (from == null || to == null || !from.isBefore(to)) {
            return error(400, "fromUtc and toUtc must be ISO 8601 times, fromUtc before toUtc");
        }
        for (JsonObject b : bookings.values()) {
            if (locationId.equals(b.get("locationId").getAsString()) && overlaps(b, from, to)) {
                return error(409, "The location is already booked in that time span");
            }
        }
        JsonObject b = new JsonObject();
        String id = in.has("id") && !in.get("id").isJsonNull() && !in.get("id").getAsString().isEmpty()
                ? in.get("id").getAsString() : UUID.randomUUID().toString();
        b.addProperty("id", id);
        b.addProperty("locationId", locationId);
        b.addProperty("fromUtc", OUT.format(from));
        b.addProperty("toUtc", OUT.format(to));
        b.addProperty("title", in.has("title") && !in.get("title").isJsonNull() ? in.get("title").getAsString() : "");
        b.addProperty("description", in.has("description") && !in.get("description").isJsonNull() ? in.get("description").getAsString() : "");
        b.add("inviteList", in.has("inviteList") && in.get("inviteList").isJsonArray() ? in.getAsJsonArray("inviteList") : new JsonArray());
        b.addProperty("managed", true);
        if (in.has("userID") && !in.get("userID").isJsonNull()) {
            b.addProperty("userID", in.get("userID").getAsString());
        }
        bookings.put(id, b);
        return new Reply(201, publicView(b).toString());
    }

    private Reply cancel(String bookingId, String locationId) {
        JsonObject b = bookingId == null ? null : bookings.get(bookingId);
        if (b == null || (locationId != null && !locationId.equals("null") && !locationId.equals(b.get("locationId").getAsString()))) {
            return error(404, "No such booking: " + bookingId);
        }
        bookings.remove(bookingId);
        return new Reply(200, publicView(b).toString());
    }

    private static JsonObject publicView(JsonObject b) {
        JsonObject copy = b.deepCopy();
        copy.remove("userID");
        return copy;
    }
}
