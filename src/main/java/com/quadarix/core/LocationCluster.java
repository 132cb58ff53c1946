package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

final class LocationCluster
{
    private String clusterId;
    private final List<MPLocation> members;
    private MPLatLng center;
    private MPLocation clusterLocation;
    private final MPClusterIconAdapter iconAdapter;

    /**
     * The assertion requires at least two non-null members; the input list is copied into this
     * cluster's own list rather than kept.
     */
    LocationCluster(List<MPLocation> members, MPClusterIconAdapter iconAdapter)
    {
        assert members.size() > 1 && !members.contains(null);
        this.members = new ArrayList<>();
        this.iconAdapter = iconAdapter;
        updateMembers(members);
    }

    void updateMembers(List<MPLocation> updatedMembers)
    {
        // Removing and then re-adding the incoming locations keeps each one once when it is
        // already a member, relying on MPLocation equality.
        members.removeAll(updatedMembers);
        members.addAll(updatedMembers);
        center = members.isEmpty() ? null : newLocationsInRadiusAverageCoordinates(members);
        // buildClusterId sorts members by rank in place, so after this call members.get(0) is the
        // lowest-ranked member.
        clusterId = buildClusterId();
        clusterLocation = null;

        // Marking members highlighted is what makes LocationClusterer.buildClusters skip them as
        // cluster roots.
        for(MPLocation location:members) {
            location.highlighted = true;
        }
    }

    /**
     * Plain arithmetic mean of member latitudes and longitudes, e.g. (10, 20) and (12, 24) give
     * (11, 22); an empty list yields (0, 0).
     */
    private MPLatLng newLocationsInRadiusAverageCoordinates(List<MPLocation> locationsInNewRadius)
    {
        double avgLat = 0;
        double avgLng = 0;
        if(locationsInNewRadius.size() != 0) {
            for(MPLocation location: locationsInNewRadius) {
                avgLat += location.getPosition().getLat();
                avgLng += location.getPosition().getLng();
            }
            avgLat = avgLat/locationsInNewRadius.size();
            avgLng = avgLng/locationsInNewRadius.size();
        }
        return new MPLatLng(avgLat, avgLng);
    }

    MPLatLngBounds getBounds()
    {
        MPLatLngBounds.Builder boundsBuilder = new MPLatLngBounds.Builder();
        for (MPLocation location : members) {
            boundsBuilder.include(location.getPoint().getLatLng());
        }
        return boundsBuilder.build();
    }

    String getClusterId()
    {
        return clusterId;
    }

    MPLatLng getCenter()
    {
        return center;
    }

    List<MPLocation> getMembers()
    {
        return members;
    }

    /**
     * Built once and cached until membership changes; floor index and type come from the first,
     * lowest-ranked member.
     */
    MPLocation getClusterLocation()
    {
        if (clusterLocation == null)
        {

            clusterLocation = new MPLocation.Builder(clusterId)
                    .setFloorIndex(members.get(0) != null ? members.get(0).getFloorIndex() : 0)
                    .setPosition(new MPPoint(center.getLat(), center.getLng(),
                            members.get(0) != null ? members.get(0).getFloorIndex()
                                    : 0))
                    .build();
            // Each rebuild draws a new random rank from a UUID hash; the cluster ID depends only
            // on member ranks, so this does not change it.
            clusterLocation.setRank(UUID.randomUUID().hashCode());
            clusterLocation.selected = true;

            clusterLocation.getProperties().category = "cluster";
            clusterLocation.getProperties().type = members.get(0) != null ? members.get(0).getType()
                                                                       : "clusterWithNoType";
        }

        return clusterLocation;
    }

    void absorb(LocationCluster clusterToAbsorb)
    {
        if (clusterToAbsorb != null) {
            // The absorbed members are also flagged highlighted; the absorbed cluster object
            // itself is not changed.
            updateMembers(clusterToAbsorb.members);
        }
    }

    MPViewModel createViewModel(MPIProjection projection, MPDisplayRule displayRule)
    {
        if (members.size() > 0) {

            float zoom = projection.getZoom();
            // The offset is the truncated gap between current and native zoom, e.g. 19.7 and 18
            // give 1.
            int zoomOffset = (int) (projection.getZoom() - projection.getNativeZoom());

            if(false == displayRule.isVisibleAt(zoom, zoomOffset))
            {
                return null;
            }

            clusterLocation = getClusterLocation();
            MPViewModel model;
            // With an icon adapter the marker uses the adapter's image for the members; otherwise
            // the view model receives the member count.
            if (iconAdapter != null) {
                model = new MPClusterViewModel(clusterLocation, displayRule, "MIGeoJson",
                            zoom, zoomOffset, "cluster", iconAdapter.getImage(members));
            } else {
                model = new MPClusterViewModel(clusterLocation, displayRule, "MIGeoJson",
                                            zoom, zoomOffset, "cluster", members.size());
            }

            return model;
        }

        return null;
    }

    private String buildClusterId()
    {
        // Sort by rank
        Collections.sort(members, (location1, location2) -> Integer.compare(location1.getRank(), location2.getRank()));

        // The ID is "q1-" followed by member ranks in ascending order with no separator, e.g.
        // ranks 12 and 3 give "q1-312".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("q1");
        stringBuilder.append("-");

        for (MPLocation location : members) {
            stringBuilder.append(location.getRank());
        }

        return stringBuilder.toString();
    }
}
