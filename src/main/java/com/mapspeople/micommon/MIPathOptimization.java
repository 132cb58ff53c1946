package com.mapspeople.micommon;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

/**
 * Shortens a routed path room by room: runs of edges inside a room are replaced by straight edges
 * where the straight line stays inside the room's outline, at least the tolerance away from its
 * walls and obstacles (its inner rings); near the line's own ends less clearance is asked for.
 * <p>
 * Only nodes that allow path optimization are skipped, and only runs on one floor with one highway
 * type and context are joined. A new edge takes the highway type and context of the first edge it
 * replaces, the sum of their wait times, and its straight length (millimetres) as distance.
 * Rooms without an outline, and an empty set of strategies, leave the edges as they are.
 */
public final class MIPathOptimization {

    /**
     * Mean earth radius; with it 0.001° of latitude is about 111.2 m in Room.xy.
     */
    private static final double EARTH_RADIUS_METERS = 6371008.8;
    /**
     * Cross products below this, in square metres, count as collinear, so grazing a wall or
     * running along it is not a crossing.
     */
    private static final double EPSILON = 1e-9;

    private MIPathOptimization() {
    }

    public static MIPathOptimization create() {
        return new MIPathOptimization();
    }

    /**
     * @param segments   the path's edges, grouped by the room they lie in, in path order
     * @param strategies LINEOFSIGHT takes, from each node, the farthest node in sight;
     *                   ALWAYSOPTIMIZE takes the shortest chain of lines in sight;
     *                   OVERSHOOTPREVENTION drops nodes where the path turns back
     * @param tolerance  the least distance in metres a new line keeps from walls and obstacles
     * @return the edges of the whole path, chained (each edge's V is the next edge's U)
     */
    public List<MIEdge> optimizePathEx(List<MIRoomPathSegment> segments,
                                       EnumSet<MIPathOptimizationStrategy> strategies,
                                       float tolerance) {
        final ArrayList<MIEdge> path = new ArrayList<>();
        // Null segments give an empty path; null strategies leave every segment unchanged.
        if (segments == null) {
            return path;
        }
        for (MIRoomPathSegment segment : segments) {
            path.addAll(segment.getEdges());
        }
        // Orient the whole path first, so the first edge of a segment is turned by the edge before
        // it, even across a room boundary.
        orient(path);

        final ArrayList<MIEdge> result = new ArrayList<>(path.size());
        int start = 0;
        for (MIRoomPathSegment segment : segments) {
            final int count = segment.getEdges().size();
            // Slice the oriented path back into segments; the counts match because getEdges
            // returns the same edges on every call.
            ArrayList<MIEdge> edges = new ArrayList<>(path.subList(start, start + count));
            start += count;

            final Room room = Room.of(segment.getRoom());
            // A single edge has nothing to join with.
            if (room != null && strategies != null && edges.size() > 1) {
                // Overshoot removal runs first, so the line-of-sight passes start from the trimmed
                // edges.
                if (strategies.contains(MIPathOptimizationStrategy.OVERSHOOTPREVENTION)) {
                    edges = preventOvershoot(edges, room, tolerance);
                }
                // ALWAYSOPTIMIZE wins when both it and LINEOFSIGHT are set.
                if (strategies.contains(MIPathOptimizationStrategy.ALWAYSOPTIMIZE)) {
                    edges = shortest(edges, room, tolerance);
                } else if (strategies.contains(MIPathOptimizationStrategy.LINEOFSIGHT)) {
                    edges = farthestInSight(edges, room, tolerance);
                }
            }
            result.addAll(edges);
        }
        return result;
    }

    /**
     * Turns edges around where needed so that each one starts where the one before ends.
     */
    private static void orient(ArrayList<MIEdge> path) {
        for (int k = 0; k < path.size(); k++) {
            final MIEdge e = path.get(k);
            boolean reverse;
            // Reverse only when the previous end meets this edge's V and not its U; an edge
            // touching neither end is left as it is.
            if (k > 0) {
                final MINode end = path.get(k - 1).getV();
                reverse = !sameNode(end, e.getU()) && sameNode(end, e.getV());
            } else if (path.size() > 1) {
                final MIEdge next = path.get(1);
                reverse = !touches(e.getV(), next) && touches(e.getU(), next);
            } else {
                reverse = false;
            }
            if (reverse) {
                // Distance, wait time, highway type and context are kept; only the direction
                // changes.
                path.set(k, new MIEdge(e.getV(), e.getU(), e.getHighwayType(), e.getDistance(), e.getContext(), e.getWaittime()));
            }
        }
    }

    private static boolean touches(MINode node, MIEdge edge) {
        return sameNode(node, edge.getU()) || sameNode(node, edge.getV());
    }

    private static boolean sameNode(MINode a, MINode b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // -1 means no id; such nodes, and nodes with different ids, still match at the exact same
        // position and floor.
        if (a.getNodeId() != -1 && a.getNodeId() == b.getNodeId()) {
            return true;
        }
        return a.getAltitude() == b.getAltitude()
                && a.getPosition().getLat() == b.getPosition().getLat()
                && a.getPosition().getLng() == b.getPosition().getLng();
    }

    private static ArrayList<MIEdge> preventOvershoot(ArrayList<MIEdge> edges, Room room, float tolerance) {
        final ArrayList<MIEdge> out = new ArrayList<>(edges);
        int k = 1;
        while (k < out.size()) {
            final MIEdge in = out.get(k - 1);
            final MIEdge on = out.get(k);
            final double[] a = room.xy(in.getU());
            final double[] b = room.xy(in.getV());
            final double[] c = room.xy(on.getV());
            // A negative dot means the turn at b is sharper than a right angle, e.g. a=(0,0),
            // b=(2,0), c=(1,1) gives -2.
            final double dot = (b[0] - a[0]) * (c[0] - b[0]) + (b[1] - a[1]) * (c[1] - b[1]);
            if (dot < 0 && canJoin(out, k - 1, k + 1) && room.clear(a, c, tolerance)) {
                out.set(k - 1, join(out, k - 1, k + 1, room));
                out.remove(k);
                // Step back, because the joined edge may now overshoot with the edge before it.
                k = Math.max(1, k - 1);
            } else {
                k++;
            }
        }
        return out;
    }

    private static ArrayList<MIEdge> farthestInSight(ArrayList<MIEdge> edges, Room room, float tolerance) {
        final ArrayList<MIEdge> out = new ArrayList<>();
        final int n = edges.size();
        int i = 0;
        while (i < n) {
            int next = i + 1;
            // Stops at the first edge that cannot be joined but keeps going past lines that are
            // not clear, so the farthest clear end wins.
            for (int j = i + 2; j <= n && canJoin(edges, i, j); j++) {
                if (room.clear(room.xy(edges.get(i).getU()), room.xy(edges.get(j - 1).getV()), tolerance)) {
                    next = j;
                }
            }
            // With no clear shortcut, next is i + 1 and the edge is kept as it is.
            out.add(join(edges, i, next, room));
            i = next;
        }
        return out;
    }

    private static ArrayList<MIEdge> shortest(ArrayList<MIEdge> edges, Room room, float tolerance) {
        final int n = edges.size();
        // cost[j] is the least length in metres to the end of edge j-1; from[j] is where the last
        // straight line of that route starts.
        final double[] cost = new double[n + 1];
        final int[] from = new int[n + 1];
        for (int j = 1; j <= n; j++) {
            final double[] b = room.xy(edges.get(j - 1).getV());
            final double[] last = room.xy(edges.get(j - 1).getU());
            // The unchanged edge is always allowed, so every j has a route.
            cost[j] = cost[j - 1] + Math.hypot(b[0] - last[0], b[1] - last[1]);
            from[j] = j - 1;
            for (int i = j - 2; i >= 0 && canJoin(edges, i, j); i--) {
                final double[] a = room.xy(edges.get(i).getU());
                final double length = Math.hypot(b[0] - a[0], b[1] - a[1]);
                // Clearance is tested only when the shortcut would be shorter.
                if (cost[i] + length < cost[j] && room.clear(a, b, tolerance)) {
                    cost[j] = cost[i] + length;
                    from[j] = i;
                }
            }
        }
        final ArrayList<MIEdge> out = new ArrayList<>();
        for (int j = n; j > 0; j = from[j]) {
            // Walk back from the end; inserting at the front restores path order.
            out.add(0, join(edges, from[j], j, room));
        }
        return out;
    }

    /**
     * Whether edges [i, j) may become one: the nodes between them allow it, and all share one
     * floor, highway type and context.
     */
    private static boolean canJoin(List<MIEdge> edges, int i, int j) {
        final MIEdge first = edges.get(i);
        for (int k = i; k < j; k++) {
            final MIEdge e = edges.get(k);
            // The first edge's U is where the run starts and stays in the path, so its flag is not
            // checked.
            if (k > i && !e.getU().getAllowPathOptimization()) {
                return false;
            }
            if (e.getHighwayType() != first.getHighwayType()
                    || !Objects.equals(e.getContext(), first.getContext())
                    || e.getU().getAltitude() != first.getU().getAltitude()
                    || e.getV().getAltitude() != first.getU().getAltitude()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Edges [i, j) as one straight edge (the edge itself when j == i + 1).
     */
    private static MIEdge join(List<MIEdge> edges, int i, int j, Room room) {
        final MIEdge first = edges.get(i);
        if (j == i + 1) {
            return first;
        }
        int wait = 0;
        for (int k = i; k < j; k++) {
            wait += edges.get(k).getWaittime();
        }
        final MINode u = first.getU();
        final MINode v = edges.get(j - 1).getV();
        final double[] a = room.xy(u);
        final double[] b = room.xy(v);
        // Metres to millimetres, e.g. 3.2 m gives 3200.
        final int distance = (int) Math.round(Math.hypot(b[0] - a[0], b[1] - a[1]) * 1000.0);
        return new MIEdge(u, v, first.getHighwayType(), distance, first.getContext(), wait);
    }

    /**
     * A room's rings in local metres (x east, y north) around its first outline point.
     */
    private static final class Room {
        final double lat0;
        final double lng0;
        final double cosLat0;
        /** Ring 0 is the outline, the rest are obstacles. */
        final ArrayList<double[][]> rings = new ArrayList<>();

        /**
         * Every ring is projected around the first outline point, so all rings share one frame.
         */
        private Room(MICoordinate origin) {
            lat0 = origin.getLat();
            lng0 = origin.getLng();
            cosLat0 = Math.cos(Math.toRadians(lat0));
        }

        static Room of(MIPolygon polygon) {
            if (polygon == null || polygon.getOuterRing() == null) {
                return null;
            }
            final ArrayList<MICoordinate> outline = polygon.getOuterRing().getCoordinates();
            // Fewer than three points has no area; the room then counts as having no outline.
            if (outline.size() < 3) {
                return null;
            }
            final Room room = new Room(outline.get(0));
            room.rings.add(room.ring(outline));
            for (MIPath inner : polygon.getInnerRings()) {
                final ArrayList<MICoordinate> coordinates = inner.getCoordinates();
                // Inner rings with fewer than three points are dropped.
                if (coordinates.size() >= 3) {
                    room.rings.add(room.ring(coordinates));
                }
            }
            return room;
        }

        private double[][] ring(List<MICoordinate> coordinates) {
            final double[][] points = new double[coordinates.size()][];
            for (int i = 0; i < points.length; i++) {
                points[i] = xy(coordinates.get(i));
            }
            return points;
        }

        double[] xy(MINode node) {
            return xy(node.getPosition());
        }

        double[] xy(MICoordinate c) {
            // Longitude degrees are scaled by the cosine of the origin's latitude.
            final double x = Math.toRadians(c.getLng() - lng0) * cosLat0 * EARTH_RADIUS_METERS;
            final double y = Math.toRadians(c.getLat() - lat0) * EARTH_RADIUS_METERS;
            return new double[]{x, y};
        }

        /**
         * Whether the line a-b stays inside the outline and out of the obstacles, crossing no ring,
         * and keeps the tolerance from every ring. Near its ends, where the path already stands
         * (a door may lie on the wall), the clearance asked for grows from nothing at the end by
         * half a metre per metre, up to the tolerance.
         */
        boolean clear(double[] a, double[] b, double tolerance) {
            // Seven points at eighths of the line must be inside; crossing tests alone miss a line
            // lying wholly in an obstacle or outside the outline.
            for (int k = 1; k < 8; k++) {
                final double t = k / 8.0;
                if (!inside(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t)) {
                    return false;
                }
            }
            for (double[][] ring : rings) {
                for (int i = 0; i < ring.length; i++) {
                    if (crosses(a, b, ring[i], ring[(i + 1) % ring.length])) {
                        return false;
                    }
                }
            }
            final double length = Math.hypot(b[0] - a[0], b[1] - a[1]);
            if (tolerance <= 0 || length == 0) {
                return true;
            }
            final double ux = (b[0] - a[0]) / length;
            final double uy = (b[1] - a[1]) / length;
            final double ramp = 2 * tolerance;
            // The middle part, a ramp's length in from each end, is checked only when the line is
            // longer than four times the tolerance: with 0.5 m, lines over 2 m.
            if (length > 2 * ramp) {
                final double[] a2 = {a[0] + ux * ramp, a[1] + uy * ramp};
                final double[] b2 = {b[0] - ux * ramp, b[1] - uy * ramp};
                for (double[][] ring : rings) {
                    for (int i = 0; i < ring.length; i++) {
                        // The 1e-6 slack lets a line lying exactly at the tolerance pass despite
                        // rounding.
                        if (segmentDistance(a2, b2, ring[i], ring[(i + 1) % ring.length]) < tolerance - 1e-6) {
                            return false;
                        }
                    }
                }
            }
            // On short lines the two ramps meet at the middle.
            final double reach = Math.min(ramp, length / 2);
            for (int k = 1; k <= 8; k++) {
                final double d = reach * k / 8.0;
                // E.g. tolerance 0.5: the ramp is 1 m, at d = 0.25 m only 0.125 m is needed, and
                // from d = 1 m the full 0.5 m.
                final double needed = Math.min(tolerance, d / 2) - 1e-6;
                if (clearance(a[0] + ux * d, a[1] + uy * d) < needed
                        || clearance(b[0] - ux * d, b[1] - uy * d) < needed) {
                    return false;
                }
            }
            return true;
        }

        private double clearance(double x, double y) {
            final double[] c = {x, y};
            // Distance to the nearest edge of any ring, obstacles included.
            double least = Double.MAX_VALUE;
            for (double[][] ring : rings) {
                for (int i = 0; i < ring.length; i++) {
                    least = Math.min(least, pointDistance(c, ring[i], ring[(i + 1) % ring.length]));
                }
            }
            return least;
        }

        private boolean inside(double x, double y) {
            // Inside means inside the outline and in no obstacle.
            if (!inRing(rings.get(0), x, y)) {
                return false;
            }
            for (int r = 1; r < rings.size(); r++) {
                if (inRing(rings.get(r), x, y)) {
                    return false;
                }
            }
            return true;
        }

        private static boolean inRing(double[][] ring, double x, double y) {
            boolean in = false;
            // Even-odd ray casting; q[1] - p[1] is never zero here because p and q lie on opposite
            // sides of y.
            for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
                final double[] p = ring[i];
                final double[] q = ring[j];
                if ((p[1] > y) != (q[1] > y)
                        && x < (q[0] - p[0]) * (y - p[1]) / (q[1] - p[1]) + p[0]) {
                    in = !in;
                }
            }
            return in;
        }

        private static double orientation(double[] a, double[] b, double[] c) {
            final double v = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
            return Math.abs(v) < EPSILON ? 0 : v;
        }

        /** Proper crossing: touching at an end or running along does not count. */
        private static boolean crosses(double[] a, double[] b, double[] p, double[] q) {
            return orientation(a, b, p) * orientation(a, b, q) < 0
                    && orientation(p, q, a) * orientation(p, q, b) < 0;
        }

        private static double segmentDistance(double[] a, double[] b, double[] p, double[] q) {
            // A crossing gives distance 0; otherwise the least distance is from one of the four
            // end points.
            if (crosses(a, b, p, q)) {
                return 0;
            }
            return Math.min(Math.min(pointDistance(a, p, q), pointDistance(b, p, q)),
                    Math.min(pointDistance(p, a, b), pointDistance(q, a, b)));
        }

        private static double pointDistance(double[] c, double[] a, double[] b) {
            final double dx = b[0] - a[0];
            final double dy = b[1] - a[1];
            final double lengthSquared = dx * dx + dy * dy;
            // A zero-length ring edge is measured as its single point.
            double t = lengthSquared == 0 ? 0 : ((c[0] - a[0]) * dx + (c[1] - a[1]) * dy) / lengthSquared;
            // Clamped so the nearest point stays on the segment.
            t = Math.max(0, Math.min(1, t));
            return Math.hypot(c[0] - (a[0] + t * dx), c[1] - (a[1] + t * dy));
        }
    }
}
