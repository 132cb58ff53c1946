/*
 * Describes one directed graph edge between two nodes, with its way type, an integer length, a
 * context string and a wait time; every field is final and set once by the constructor, and each
 * getter returns its field unchanged.
 */
package com.mapspeople.micommon;

/**
 * A directed edge from U to V. The distance is in millimetres (metres x 1000).
 */
public final class MIEdge {

    private final MINode u;
    private final MINode v;
    private final MIHighwayType highwayType;
    /**
     * Whole millimetres, so 12.345 m is stored as 12345.
     */
    private final int distance;
    private final String context;
    private final int waittime;

    public MIEdge(MINode u, MINode v, MIHighwayType highwayType, int distance, String context, int waittime) {
        this.u = u;
        this.v = v;
        this.highwayType = highwayType;
        this.distance = distance;
        this.context = context;
        this.waittime = waittime;
    }

    public MINode getU() {
        return u;
    }

    public MINode getV() {
        return v;
    }

    public MIHighwayType getHighwayType() {
        return highwayType;
    }

    public int getDistance() {
        return distance;
    }

    public String getContext() {
        return context;
    }

    public int getWaittime() {
        return waittime;
    }
}
