// Stand-in for the outdoor web APIs the map adapters call: Google Directions and Distance Matrix
// (/maps/api/directions/json, /maps/api/distancematrix/json) and Mapbox Directions and Matrix
// (/directions/v5/mapbox/{profile}/{coords}, /directions-matrix/v1/mapbox/{profile}/{coords}).
// Every leg is the straight line between the input points; durations come from a speed per mode.
package com.quadarix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class OutdoorApis {

    private OutdoorApis() {
    }

    /**
     * Durations are distance over a fixed speed per mode (1400 m walking at 1.4 m/s gives 1000 s).
     * Google derives them from the road network and traffic.
     */
    static double speed(String mode) {
        String m = mode == null ? "" : mode.toLowerCase();
        if (m.contains("cycl") || m.contains("bicycl")) {
            return 4.2;
        }
        if (m.contains("driv")) {
            return 11.1;
        }
        if (m.contains("transit")) {
            return 8.3;
        }
        return 1.4;
    }

    /** "lat,lng" to {lat, lng}; null when it is not a coordinate. */
    private static double[] latLng(String s) {
        double[] p = IndoorRouter.parsePoint(s);
        return p == null ? null : new double[]{p[0], p[1]};
    }

    private static List<double[]> latLngList(String s, List<String> texts) {
        List<double[]> out = new ArrayList<>();
        if (s == null) {
            return out;
        }
        for (String part : s.split("\\|")) {
            double[] p = latLng(part);
            // Entries that are not coordinates are dropped, so rows or elements disappear. Google
            // would geocode such entries or give that element a NOT_FOUND status.
            if (p != null) {
                out.add(p);
                texts.add(part);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- Google

    static JsonObject googleDirections(Map<String, String> q) {
        // Only "lat,lng" strings are read for origin and destination. The Google service also
        // geocodes addresses and place IDs, which this stub answers with NOT_FOUND instead.
        double[] from = latLng(q.get("origin"));
        double[] to = latLng(q.get("destination"));
        JsonObject reply = new JsonObject();
        if (from == null || to == null) {
            reply.addProperty("status", "NOT_FOUND");
            reply.addProperty("error_message", "origin and destination must be lat,lng");
            reply.add("routes", new JsonArray());
            return reply;
        }
        // Other request parameters such as waypoints, alternatives and avoid are ignored. The
        // reply therefore always holds one straight-line route with one leg and one step, unlike
        // Google, which routes along the road network through any waypoints.
        String mode = q.getOrDefault("mode", "driving");
        double metres = Geo.metres(from[0], from[1], to[0], to[1]);
        double seconds = metres / speed(mode);
        String polyline = Geo.encodePolyline(List.of(from, to));

        JsonObject step = new JsonObject();
        step.add("distance", Geo.valueText(Math.round(metres), Geo.distanceText(metres)));
        step.add("duration", Geo.valueText(Math.round(seconds), Geo.durationText(seconds)));
        step.add("start_location", IndoorRouter.latLng(from[0], from[1]));
        step.add("end_location", IndoorRouter.latLng(to[0], to[1]));
        JsonObject poly = new JsonObject();
        poly.addProperty("points", polyline);
        step.add("polyline", poly);
        step.addProperty("travel_mode", mode.toUpperCase());
        step.addProperty("html_instructions", "Head to the destination");
        JsonArray steps = new JsonArray();
        steps.add(step);

        JsonObject leg = new JsonObject();
        leg.add("distance", step.get("distance").deepCopy());
        leg.add("duration", step.get("duration").deepCopy());
        leg.add("start_location", IndoorRouter.latLng(from[0], from[1]));
        leg.add("end_location", IndoorRouter.latLng(to[0], to[1]));
        leg.addProperty("start_address", q.get("origin"));
        leg.addProperty("end_address", q.get("destination"));
        leg.add("steps", steps);
        JsonArray legs = new JsonArray();
        legs.add(leg);

        JsonObject bounds = new JsonObject();
        bounds.add("northeast", IndoorRouter.latLng(Math.max(from[0], to[0]), Math.max(from[1], to[1])));
        bounds.add("southwest", IndoorRouter.latLng(Math.min(from[0], to[0]), Math.min(from[1], to[1])));
        JsonObject route = new JsonObject();
        route.add("bounds", bounds);
        route.addProperty("copyrights", "");
        route.add("legs", legs);
        JsonObject overview = new JsonObject();
        overview.addProperty("points", polyline);
        route.add("overview_polyline", overview);
        route.addProperty("summary", "");
        route.add("warnings", new JsonArray());
        JsonArray routes = new JsonArray();
        routes.add(route);

        JsonArray waypoints = new JsonArray();
        for (int i = 0; i < 2; i++) {
            JsonObject wp = new JsonObject();
            wp.addProperty("geocoder_status", "OK");
            // Place IDs are left empty, where Google fills in the ID of each geocoded waypoint.
            wp.addProperty("place_id", "");
            wp.add("types", new JsonArray());
            waypoints.add(wp);
        }
        reply.add("geocoded_waypoints", waypoints);
        reply.add("routes", routes);
        reply.addProperty("status", "OK");
        return reply;
    }

    static JsonObject googleDistanceMatrix(Map<String, String> q) {
        List<String> originText = new ArrayList<>();
        List<String> destinationText = new ArrayList<>();
        List<double[]> origins = latLngList(q.get("origins"), originText);
        List<double[]> destinations = latLngList(q.get("destinations"), destinationText);
        double speed = speed(q.getOrDefault("mode", "driving"));
        JsonObject reply = new JsonObject();
        if (origins.isEmpty() || destinations.isEmpty()) {
            reply.addProperty("status", "INVALID_REQUEST");
            reply.addProperty("error_message", "origins and destinations must be lat,lng|...");
            reply.add("rows", new JsonArray());
            return reply;
        }
        JsonArray rows = new JsonArray();
        for (double[] o : origins) {
            JsonArray elements = new JsonArray();
            for (double[] d : destinations) {
                double metres = Geo.metres(o[0], o[1], d[0], d[1]);
                JsonObject el = new JsonObject();
                el.addProperty("status", "OK");
                el.add("distance", Geo.valueText(Math.round(metres), Geo.distanceText(metres)));
                el.add("duration", Geo.valueText(Math.round(metres / speed), Geo.durationText(metres / speed)));
                elements.add(el);
            }
            JsonObject row = new JsonObject();
            row.add("elements", elements);
            rows.add(row);
        }
        // The addresses echo the request text rather than the formatted addresses Google returns.
        reply.add("origin_addresses", Geo.strings(originText));
        reply.add("destination_addresses", Geo.strings(destinationText));
        reply.add("rows", rows);
        reply.addProperty("status", "OK");
        return reply;
    }

    // ---------------------------------------------------------------- Mapbox

    /** "lng,lat;lng,lat;..." to a list of {lat, lng}. */
    private static List<double[]> mapboxCoordinates(String s) {
        List<double[]> out = new ArrayList<>();
        for (String part : s.split(";")) {
            String[] xy = part.split(",");
            if (xy.length < 2) {
                return null;
            }
            try {
                out.add(new double[]{Double.parseDouble(xy[1].trim()), Double.parseDouble(xy[0].trim())});
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return out;
    }

    private static JsonArray lngLat(double[] p) {
        JsonArray a = new JsonArray();
        a.add(p[1]);
        a.add(p[0]);
        return a;
    }

    private static JsonObject lineString(List<double[]> points) {
        JsonArray coordinates = new JsonArray();
        for (double[] p : points) {
            coordinates.add(lngLat(p));
        }
        JsonObject g = new JsonObject();
        g.add("coordinates", coordinates);
        g.addProperty("type", "LineString");
        return g;
    }

    private static JsonObject mapboxError(String code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return reply;
    }

    private static JsonObject mapboxStep(double[] at, double[] next, String type, String instruction, double metres, double seconds, String mode, double bearingBefore, double bearingAfter) {
        JsonObject maneuver = new JsonObject();
        maneuver.addProperty("type", type);
        maneuver.addProperty("instruction", instruction);
        maneuver.addProperty("bearing_before", Math.round(bearingBefore));
        maneuver.addProperty("bearing_after", Math.round(bearingAfter));
        maneuver.add("location", lngLat(at));
        JsonObject intersection = new JsonObject();
        JsonArray entry = new JsonArray();
        entry.add(true);
        intersection.add("entry", entry);
        JsonArray bearings = new JsonArray();
        bearings.add(Math.round(bearingAfter));
        intersection.add("bearings", bearings);
        intersection.addProperty("out", 0);
        intersection.add("location", lngLat(at));
        JsonArray intersections = new JsonArray();
        intersections.add(intersection);
        JsonObject step = new JsonObject();
        step.addProperty("distance", metres);
        step.addProperty("duration", seconds);
        step.addProperty("weight", seconds);
        step.addProperty("name", "");
        step.addProperty("mode", mode);
        // The road name is always empty and the driving side always right, whatever the location.
        step.addProperty("driving_side", "right");
        step.add("geometry", lineString(List.of(at, next)));
        step.add("maneuver", maneuver);
        step.add("intersections", intersections);
        return step;
    }

    /** path = "{profile}/{coordinates}" after /directions/v5/mapbox/. */
    static JsonObject mapboxDirections(String profile, String coordinates) {
        // Query options such as geometries, steps and overview are never read. The route geometry
        // is always a GeoJSON LineString, while Mapbox returns an encoded polyline unless
        // geometries=geojson is requested.
        List<double[]> points = mapboxCoordinates(coordinates);
        if (points == null || points.size() < 2) {
            return mapboxError("InvalidInput", "Coordinates must be lng,lat pairs separated by ;");
        }
        String mode = profile.startsWith("cycl") ? "cycling" : profile.startsWith("driv") ? "driving" : "walking";
        double speed = speed(mode);
        JsonArray legs = new JsonArray();
        double totalMetres = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] a = points.get(i), b = points.get(i + 1);
            double metres = Geo.metres(a[0], a[1], b[0], b[1]);
            double seconds = metres / speed;
            double bearing = Geo.bearing(a[0], a[1], b[0], b[1]);
            JsonArray steps = new JsonArray();
            steps.add(mapboxStep(a, b, "depart", "Head to the destination", metres, seconds, mode, 0, bearing));
            steps.add(mapboxStep(b, b, "arrive", "You have arrived at your destination", 0, 0, mode, bearing, 0));
            JsonObject leg = new JsonObject();
            leg.add("via_waypoints", new JsonArray());
            leg.add("admins", new JsonArray());
            leg.addProperty("weight", seconds);
            leg.addProperty("duration", seconds);
            leg.add("steps", steps);
            leg.addProperty("distance", metres);
            leg.addProperty("summary", "");
            legs.add(leg);
            totalMetres += metres;
        }
        JsonObject route = new JsonObject();
        route.addProperty("weight_name", mode.equals("walking") ? "pedestrian" : mode);
        route.addProperty("weight", totalMetres / speed);
        route.addProperty("duration", totalMetres / speed);
        route.addProperty("distance", totalMetres);
        route.add("legs", legs);
        route.add("geometry", lineString(points));
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonArray waypoints = new JsonArray();
        for (double[] p : points) {
            JsonObject wp = new JsonObject();
            // Points are not snapped to any road, so each waypoint keeps the input location with
            // distance 0. Mapbox reports the snapped point and its offset.
            wp.addProperty("distance", 0);
            wp.addProperty("name", "");
            wp.add("location", lngLat(p));
            waypoints.add(wp);
        }
        JsonObject reply = new JsonObject();
        reply.add("routes", routes);
        reply.add("waypoints", waypoints);
        reply.addProperty("code", "Ok");
        reply.addProperty("uuid", "stub");
        return reply;
    }

    private static List<Integer> indexes(String spec, int count) {
        List<Integer> out = new ArrayList<>();
        if (spec == null || spec.isEmpty() || spec.equals("all")) {
            for (int i = 0; i < count; i++) {
                out.add(i);
            }
            return out;
        }
        for (String s : spec.split(";")) {
            int i = Integer.parseInt(s.trim());
            if (i < 0 || i >= count) {
                return null;
            }
            out.add(i);
        }
        return out;
    }

    static JsonObject mapboxMatrix(String profile, String coordinates, Map<String, String> q) {
        List<double[]> points = mapboxCoordinates(coordinates);
        if (points == null || points.isEmpty()) {
            return mapboxError("InvalidInput", "Coordinates must be lng,lat pairs separated by ;");
        }
        List<Integer> sources;
        List<Integer> destinations;
        try {
            sources = indexes(q.get("sources"), points.size());
            destinations = indexes(q.get("destinations"), points.size());
        } catch (NumberFormatException e) {
            sources = null;
            destinations = null;
        }
        if (sources == null || destinations == null) {
            return mapboxError("InvalidInput", "sources and destinations must be coordinate indexes");
        }
        double speed = speed(profile);
        JsonArray durations = new JsonArray();
        JsonArray distances = new JsonArray();
        for (int s : sources) {
            JsonArray durationRow = new JsonArray();
            JsonArray distanceRow = new JsonArray();
            for (int d : destinations) {
                double[] a = points.get(s), b = points.get(d);
                double metres = Geo.metres(a[0], a[1], b[0], b[1]);
                distanceRow.add(Math.round(metres * 10) / 10.0);
                durationRow.add(Math.round(metres / speed * 10) / 10.0);
            }
            durations.add(durationRow);
            distances.add(distanceRow);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", "Ok");
        // Both durations and distances are always returned. Mapbox returns only durations unless
        // the annotations parameter asks for distances.
        reply.add("durations", durations);
        reply.add("distances", distances);
        reply.add("sources", waypoints(points, sources));
        reply.add("destinations", waypoints(points, destinations));
        return reply;
    }

    private static JsonArray waypoints(List<double[]> points, List<Integer> which) {
        JsonArray out = new JsonArray();
        for (int i : which) {
            JsonObject wp = new JsonObject();
            wp.addProperty("distance", 0.0);
            wp.addProperty("name", "");
            wp.add("location", lngLat(points.get(i)));
            out.add(wp);
        }
        return out;
    }
}
