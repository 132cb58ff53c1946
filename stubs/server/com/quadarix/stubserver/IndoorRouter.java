// Stand-in for the backend's indoor routing: the directions and distance-matrix replies computed
// over a solution's route graph (the /sync/graph JSON) with Dijkstra.
package com.quadarix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * One route graph: nodes (lat, lng, floor) and undirected edges (metres, highway, wait time).
 * Durations come from a walking speed; the wait time of an edge (an elevator) is added to it.
 */
final class IndoorRouter {

    static final double WALKING_SPEED = 1.2;   // m/s on footways
    static final double STAIRS_SPEED = 0.5;    // m/s on steps, ladders and escalators

    final String graphId;
    private final double[] lat;
    private final double[] lng;
    private final int[] floor;
    private final int[][] edgeNodes;
    private final double[] edgeLength;
    private final String[] edgeHighway;
    private final int[] edgeWait;
    private final List<List<int[]>> adjacency = new ArrayList<>();   // node -> {neighbour, edge}
    private final Map<Integer, String> floorNames;

    IndoorRouter(JsonObject graph, Map<Integer, String> floorNames) {
        this.graphId = graph.get("graphId").getAsString();
        this.floorNames = floorNames;
        JsonArray nodes = graph.getAsJsonArray("nodeData");
        int n = nodes.size();
        lat = new double[n];
        lng = new double[n];
        floor = new int[n];
        for (int i = 0; i < n; i++) {
            JsonArray row = nodes.get(i).getAsJsonArray();
            lat[i] = row.get(0).getAsInt() * 1e-7;
            lng[i] = row.get(1).getAsInt() * 1e-7;
            floor[i] = row.get(2).getAsInt();
            adjacency.add(new ArrayList<>());
        }
        JsonObject edgeMapping = graph.getAsJsonObject("edgeMapping");
        List<String> props = new ArrayList<>();
        for (JsonElement p : edgeMapping.getAsJsonArray("properties")) {
            props.add(p.getAsString());
        }
        JsonArray values = edgeMapping.getAsJsonArray("values");
        int distanceIndex = props.indexOf("distance");
        int highwayIndex = props.indexOf("highway");
        int waitIndex = props.indexOf("waittime");
        JsonArray edges = graph.getAsJsonArray("edgeData");
        List<int[]> pairs = new ArrayList<>();
        List<double[]> lengths = new ArrayList<>();
        List<String> highways = new ArrayList<>();
        List<Integer> waits = new ArrayList<>();
        for (JsonElement e : edges) {
            JsonArray ids = e.getAsJsonArray().get(0).getAsJsonArray();
            JsonArray attrs = e.getAsJsonArray().get(1).getAsJsonArray();
            String highway = highwayIndex < 0 ? "footway"
                    : values.get(highwayIndex).getAsJsonArray().get(attrs.get(highwayIndex).getAsInt()).getAsString();
            int wait = waitIndex < 0 ? 0 : attrs.get(waitIndex).getAsInt();
            // An edge may list more than two nodes: each consecutive pair is one hop.
            for (int k = 0; k + 1 < ids.size(); k++) {
                int a = ids.get(k).getAsInt();
                int b = ids.get(k + 1).getAsInt();
                double metres = distanceIndex < 0 || ids.size() > 2
                        ? Geo.metres(lat[a], lng[a], lat[b], lng[b])
                        : attrs.get(distanceIndex).getAsInt() / 1000.0;
                pairs.add(new int[]{a, b});
                lengths.add(new double[]{metres});
                highways.add(highway);
                waits.add(wait);
            }
        }
        int m = pairs.size();
        edgeNodes = pairs.toArray(new int[0][]);
        edgeLength = new double[m];
        edgeHighway = highways.toArray(new String[0]);
        edgeWait = new int[m];
        for (int i = 0; i < m; i++) {
            edgeLength[i] = lengths.get(i)[0];
            edgeWait[i] = waits.get(i);
            adjacency.get(edgeNodes[i][0]).add(new int[]{edgeNodes[i][1], i});
            adjacency.get(edgeNodes[i][1]).add(new int[]{edgeNodes[i][0], i});
        }
    }

    /** A point of a request: "lat,lng" or "lat,lng,level" (no level: any floor). */
    static double[] parsePoint(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.split(",");
        if (parts.length < 2) {
            return null;
        }
        try {
            double la = Double.parseDouble(parts[0].trim());
            double lo = Double.parseDouble(parts[1].trim());
            double level = parts.length > 2 ? Double.parseDouble(parts[2].trim()) : Double.NaN;
            return new double[]{la, lo, level};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The node nearest to the point on its floor; on any floor when none lies on it. */
    int nearestNode(double[] p) {
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int pass = 0; pass < 2 && best < 0; pass++) {
            for (int i = 0; i < lat.length; i++) {
                if (adjacency.get(i).isEmpty()) {
                    continue;
                }
                if (pass == 0 && !Double.isNaN(p[2]) && floor[i] != Math.round(p[2])) {
                    continue;
                }
                double d = Geo.metres(p[0], p[1], lat[i], lng[i]);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = i;
                }
            }
        }
        return best;
    }

    static Set<String> avoidedHighways(Collection<String> avoid) {
        Set<String> out = new HashSet<>();
        for (String a : avoid) {
            String w = a.trim().toLowerCase();
            if (w.isEmpty()) {
                continue;
            }
            out.add(w.equals("stairs") ? "steps" : w);
        }
        return out;
    }

    private double edgeSeconds(int e) {
        String h = edgeHighway[e];
        double speed = h.equals("steps") || h.equals("ladder") || h.equals("escalator") ? STAIRS_SPEED : WALKING_SPEED;
        return edgeLength[e] / speed + edgeWait[e];
    }

    /**
     * Shortest path (by time) from node s to node t as the list of edges taken, in order, each as
     * {edge, fromNode, toNode}; null when t cannot be reached without the avoided highway types.
     */
    List<int[]> path(int s, int t, Set<String> avoid) {
        int n = lat.length;
        double[] cost = new double[n];
        int[] viaEdge = new int[n];
        int[] prev = new int[n];
        Arrays.fill(cost, Double.MAX_VALUE);
        Arrays.fill(viaEdge, -1);
        cost[s] = 0;
        PriorityQueue<double[]> open = new PriorityQueue<>((x, y) -> Double.compare(x[0], y[0]));
        open.add(new double[]{0, s});
        while (!open.isEmpty()) {
            double[] top = open.poll();
            int u = (int) top[1];
            if (top[0] > cost[u]) {
                continue;
            }
            if (u == t) {
                break;
            }
            for (int[] hop : adjacency.get(u)) {
                int e = hop[1];
                if (avoid.contains(edgeHighway[e])) {
                    continue;
                }
                double c = cost[u] + edgeSeconds(e);
                if (c < cost[hop[0]]) {
                    cost[hop[0]] = c;
                    viaEdge[hop[0]] = e;
                    prev[hop[0]] = u;
                    open.add(new double[]{c, hop[0]});
                }
            }
        }
        if (cost[t] == Double.MAX_VALUE) {
            return null;
        }
        List<int[]> out = new ArrayList<>();
        for (int v = t; v != s; v = prev[v]) {
            out.add(0, new int[]{viaEdge[v], prev[v], v});
        }
        return out;
    }

    /** Path with the avoided types if one exists, else without avoiding anything. */
    private List<int[]> pathPreferring(int s, int t, Set<String> avoid) {
        List<int[]> p = path(s, t, avoid);
        return p != null || avoid.isEmpty() ? p : path(s, t, new HashSet<>());
    }

    // ---------------------------------------------------------------- directions

    /** The backend directions reply (MPRouteResult JSON) between two request points. */
    JsonObject directions(double[] origin, double[] destination, Set<String> avoid, String mode) {
        JsonObject reply = new JsonObject();
        int s = nearestNode(origin);
        int t = nearestNode(destination);
        List<int[]> hops = s < 0 || t < 0 ? null : pathPreferring(s, t, avoid);
        if (hops == null) {
            reply.addProperty("status", "ZERO_RESULTS");
            reply.add("routes", new JsonArray());
            return reply;
        }
        double oLevel = Double.isNaN(origin[2]) ? floor[s] : origin[2];
        double dLevel = Double.isNaN(destination[2]) ? floor[t] : destination[2];
        String travelMode = mode == null ? "WALKING" : mode.toUpperCase();

        // Steps: origin -> first node, one per edge, last node -> destination.
        List<JsonObject> steps = new ArrayList<>();
        List<Boolean> vertical = new ArrayList<>();
        if (Geo.metres(origin[0], origin[1], lat[s], lng[s]) > 0.5) {
            steps.add(step(origin[0], origin[1], oLevel, lat[s], lng[s], floor[s], "footway", 0, travelMode));
            vertical.add(false);
        }
        for (int[] hop : hops) {
            int e = hop[0], a = hop[1], b = hop[2];
            JsonObject st = step(lat[a], lng[a], floor[a], lat[b], lng[b], floor[b], edgeHighway[e], edgeWait[e], travelMode);
            st.getAsJsonObject("distance").addProperty("value", round1(edgeLength[e]));
            st.getAsJsonObject("distance").addProperty("text", Geo.distanceText(edgeLength[e]));
            st.getAsJsonObject("duration").addProperty("value", round1(edgeSeconds(e)));
            st.getAsJsonObject("duration").addProperty("text", Geo.durationText(edgeSeconds(e)));
            steps.add(st);
            vertical.add(floor[a] != floor[b]);
        }
        if (Geo.metres(destination[0], destination[1], lat[t], lng[t]) > 0.5) {
            steps.add(step(lat[t], lng[t], floor[t], destination[0], destination[1], dLevel, "footway", 0, travelMode));
            vertical.add(false);
        }
        if (steps.isEmpty()) {
            steps.add(step(origin[0], origin[1], oLevel, destination[0], destination[1], dLevel, "footway", 0, travelMode));
            vertical.add(false);
        }
        setManeuvers(steps);

        // Legs: a new leg at every change of floor; the floor change itself is a leg of its own.
        JsonArray legs = new JsonArray();
        List<JsonObject> current = new ArrayList<>();
        for (int i = 0; i < steps.size(); i++) {
            if (vertical.get(i)) {
                if (!current.isEmpty()) {
                    legs.add(leg(current));
                }
                legs.add(leg(List.of(steps.get(i))));
                current = new ArrayList<>();
            } else {
                current.add(steps.get(i));
            }
        }
        if (!current.isEmpty()) {
            legs.add(leg(current));
        }

        double minLat = Double.MAX_VALUE, minLng = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (JsonObject st : steps) {
            for (JsonElement c : st.getAsJsonArray("geometry")) {
                double la = c.getAsJsonObject().get("lat").getAsDouble();
                double lo = c.getAsJsonObject().get("lng").getAsDouble();
                minLat = Math.min(minLat, la);
                maxLat = Math.max(maxLat, la);
                minLng = Math.min(minLng, lo);
                maxLng = Math.max(maxLng, lo);
            }
        }
        JsonObject bounds = new JsonObject();
        bounds.add("northeast", latLng(maxLat, maxLng));
        bounds.add("southwest", latLng(minLat, minLng));

        JsonObject route = new JsonObject();
        route.add("bounds", bounds);
        route.addProperty("copyrights", "");
        route.add("warnings", new JsonArray());
        route.addProperty("summary", "");
        route.add("legs", legs);
        JsonArray routes = new JsonArray();
        routes.add(route);
        reply.addProperty("status", "OK");
        reply.add("routes", routes);
        return reply;
    }

    private JsonObject step(double la1, double lo1, double f1, double la2, double lo2, double f2, String highway, int wait, String travelMode) {
        double metres = Geo.metres(la1, lo1, la2, lo2);
        double seconds = metres / WALKING_SPEED + wait;
        JsonObject st = new JsonObject();
        st.add("distance", Geo.valueText(round1(metres), Geo.distanceText(metres)));
        st.add("duration", Geo.valueText(round1(seconds), Geo.durationText(seconds)));
        st.add("start_location", coordinate(la1, lo1, f1));
        st.add("end_location", coordinate(la2, lo2, f2));
        JsonArray geometry = new JsonArray();
        geometry.add(coordinate(la1, lo1, f1));
        geometry.add(coordinate(la2, lo2, f2));
        st.add("geometry", geometry);
        st.addProperty("highway", highway);
        st.addProperty("abutters", "InsideBuilding");
        st.addProperty("travel_mode", travelMode);
        st.addProperty("html_instructions", instruction(highway, f1, f2));
        return st;
    }

    private String instruction(String highway, double f1, double f2) {
        if (Math.round(f1) != Math.round(f2)) {
            String to = floorName((int) Math.round(f2));
            return "Take the " + (highway.equals("steps") ? "stairs" : highway) + " to " + to;
        }
        return "Walk";
    }

    /** Maneuver of each step from the bearing change against the step before it. */
    private static void setManeuvers(List<JsonObject> steps) {
        double previousBearing = Double.NaN;
        for (JsonObject st : steps) {
            JsonObject a = st.getAsJsonObject("start_location");
            JsonObject b = st.getAsJsonObject("end_location");
            double bearing = Geo.bearing(a.get("lat").getAsDouble(), a.get("lng").getAsDouble(),
                    b.get("lat").getAsDouble(), b.get("lng").getAsDouble());
            boolean floorChange = a.get("zLevel").getAsDouble() != b.get("zLevel").getAsDouble();
            String maneuver = "straight";
            if (!floorChange && !Double.isNaN(previousBearing)) {
                double turn = ((bearing - previousBearing) % 360 + 540) % 360 - 180;
                if (turn > 150 || turn < -150) {
                    maneuver = turn > 0 ? "uturn-right" : "uturn-left";
                } else if (turn > 60) {
                    maneuver = "turn-right";
                } else if (turn > 20) {
                    maneuver = "turn-slight-right";
                } else if (turn < -60) {
                    maneuver = "turn-left";
                } else if (turn < -20) {
                    maneuver = "turn-slight-left";
                }
            }
            st.addProperty("maneuver", maneuver);
            // After a floor change the walk starts afresh, with no turn to compare against.
            previousBearing = floorChange ? Double.NaN : bearing;
        }
    }

    private JsonObject leg(List<JsonObject> steps) {
        double metres = 0, seconds = 0;
        JsonArray arr = new JsonArray();
        for (JsonObject st : steps) {
            metres += st.getAsJsonObject("distance").get("value").getAsDouble();
            seconds += st.getAsJsonObject("duration").get("value").getAsDouble();
            arr.add(st);
        }
        JsonObject leg = new JsonObject();
        leg.add("distance", Geo.valueText(round1(metres), Geo.distanceText(metres)));
        leg.add("duration", Geo.valueText(round1(seconds), Geo.durationText(seconds)));
        leg.add("start_location", steps.get(0).get("start_location").deepCopy());
        leg.add("end_location", steps.get(steps.size() - 1).get("end_location").deepCopy());
        leg.addProperty("start_address", "");
        leg.addProperty("end_address", "");
        leg.add("steps", arr);
        return leg;
    }

    private JsonObject coordinate(double la, double lo, double level) {
        JsonObject c = latLng(la, lo);
        c.addProperty("zLevel", level);
        c.addProperty("floor_name", floorName((int) Math.round(level)));
        return c;
    }

    private String floorName(int index) {
        String name = floorNames.get(index);
        return name != null ? name : Integer.toString(index);
    }

    static JsonObject latLng(double la, double lo) {
        JsonObject c = new JsonObject();
        c.addProperty("lat", la);
        c.addProperty("lng", lo);
        return c;
    }

    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    // ---------------------------------------------------------------- distance matrix

    /** The backend distance-matrix reply (Google matrix shape): rows = origins, elements = destinations. */
    JsonObject matrix(List<double[]> origins, List<double[]> destinations, List<String> originText, List<String> destinationText) {
        JsonArray rows = new JsonArray();
        for (double[] o : origins) {
            JsonArray elements = new JsonArray();
            int s = nearestNode(o);
            for (double[] d : destinations) {
                int t = nearestNode(d);
                List<int[]> hops = s < 0 || t < 0 ? null : path(s, t, new HashSet<>());
                JsonObject el = new JsonObject();
                if (hops == null) {
                    el.addProperty("status", "ZERO_RESULTS");
                } else {
                    double metres = Geo.metres(o[0], o[1], lat[s], lng[s]) + Geo.metres(d[0], d[1], lat[t], lng[t]);
                    double seconds = metres / WALKING_SPEED;
                    for (int[] hop : hops) {
                        metres += edgeLength[hop[0]];
                        seconds += edgeSeconds(hop[0]);
                    }
                    el.addProperty("status", "OK");
                    el.add("distance", Geo.valueText(Math.round(metres), Geo.distanceText(metres)));
                    el.add("duration", Geo.valueText(Math.round(seconds), Geo.durationText(seconds)));
                }
                elements.add(el);
            }
            JsonObject row = new JsonObject();
            row.add("elements", elements);
            rows.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "OK");
        reply.add("origin_addresses", Geo.strings(originText));
        reply.add("destination_addresses", Geo.strings(destinationText));
        reply.add("rows", rows);
        return reply;
    }
}
