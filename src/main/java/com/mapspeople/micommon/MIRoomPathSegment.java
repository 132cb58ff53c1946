package com.mapspeople.micommon;

import java.util.ArrayList;

/**
 * The consecutive edges of a path that lie in one room, with the room's outline and obstacles.
 */
public final class MIRoomPathSegment {

    private final MIPolygon room;
    private final ArrayList<MIEdge> edges;

    public MIRoomPathSegment(MIPolygon room, ArrayList<MIEdge> edges) {
        // May be null; the edges are then left unoptimized.
        this.room = room;
        this.edges = edges != null ? new ArrayList<>(edges) : new ArrayList<>(0);
    }

    public MIPolygon getRoom() {
        return room;
    }

    public ArrayList<MIEdge> getEdges() {
        // Returns a fresh copy on each call; path optimization reads it twice and relies on equal
        // sizes.
        return new ArrayList<>(edges);
    }
}
