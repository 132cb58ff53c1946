package com.quadarix.livedata;

import java.util.Objects;

/**
 * A live data topic: data set, building, floor, location and domain type. On the broker it is the
 * topic {@code <dataSet>/<building>/<floor>/<location>/<domainType>}; a part that is not set is
 * the single-level wildcard "+".
 */
public class MPLiveTopic {

    static final String WILDCARD = "+";

    final String dataSetId;
    final String buildingId;
    final String floorId;
    final String locationId;
    final String domainType;

    MPLiveTopic(String dataSetId, String buildingId, String floorId, String locationId, String domainType) {
        this.dataSetId = dataSetId;
        this.buildingId = buildingId;
        this.floorId = floorId;
        this.locationId = locationId;
        this.domainType = domainType;
    }

    /**
     * Reads a topic as the broker delivers it. Returns null when it does not have the five parts.
     */
    static MPLiveTopic fromTopicString(String topic) {
        // Limit -1 keeps trailing empty parts. Without it, "a/b/c/d/" would split into four parts
        // and return null, instead of five parts with an empty domain.
        String[] parts = topic.split("/", -1);
        if (parts.length != 5) {
            return null;
        }
        return new MPLiveTopic(parts[0], parts[1], parts[2], parts[3], parts[4]);
    }

    public String getDomainType() {
        return domainType;
    }

    String toTopicString() {
        return part(dataSetId) + "/" + part(buildingId) + "/" + part(floorId) + "/" + part(locationId) + "/" + part(domainType);
    }

    /**
     * Null and empty both print as "+". A topic parsed back from that string holds the literal
     * "+", not null.
     */
    private static String part(String value) {
        return value == null || value.isEmpty() ? WILDCARD : value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MPLiveTopic)) return false;
        MPLiveTopic other = (MPLiveTopic) o;
        // Compares raw fields, so null, "" and "+" count as three different values here, although
        // all three print as "+".
        return Objects.equals(dataSetId, other.dataSetId)
                && Objects.equals(buildingId, other.buildingId)
                && Objects.equals(floorId, other.floorId)
                && Objects.equals(locationId, other.locationId)
                && Objects.equals(domainType, other.domainType);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal topics hash alike.
        return Objects.hash(dataSetId, buildingId, floorId, locationId, domainType);
    }

    @Override
    public String toString() {
        return toTopicString();
    }
}
