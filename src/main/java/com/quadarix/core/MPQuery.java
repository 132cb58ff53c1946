/*
 * Builds a location search request. The Builder normalizes query text and property names and
 * records a near point and its floor. build hands these to the constructor, which packs them into
 * an MIQuery and fills defaults for anything missing. MPQuery keeps the query text and near point
 * on its own only for toLogString.
 */
package com.quadarix.core;

import android.text.TextUtils;

import com.quadarix.core.models.MPLatLng;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MIOrdering;
import com.mapspeople.micommon.MIQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

public class MPQuery {

    MIQuery miQuery;
    MPPoint near;
    String query;

    public static class Builder {
        String query;
        MPPoint near;
        /**
         * Set only by setNear(MPPoint); the other setNear forms leave it at its previous value,
         * which is 0 by default.
         */
        float nearFloor;

        /**
         * Query properties to include in the search for a MPLocation.
         */
        List <String> queryProperties;

        /**
         * Adds a property to query against. "roomId" is mapped to "externalId".
         *
         * @param queryProperty the property name
         * @return this builder
         */
        public Builder addQueryProperty(String queryProperty) {
            // Null is ignored. The roomId mapping runs before lowercasing, so it matches only that
            // exact spelling, and the stored name becomes externalid. Example: RoomId is stored as
            // roomid, without the mapping.
            if (queryProperty != null) {
                //translate roomId to the internal externalId field.
                if (queryProperty.equals("roomId")){
                    queryProperty = "externalId";
                }

                if (queryProperties == null) {
                    queryProperties = new ArrayList<>(4);
                }

                //Put in lower case.
                queryProperty = queryProperty.toLowerCase(Locale.ROOT);
                queryProperties.add(queryProperty);
            }

            return this;
        }

        public MPQuery build() {
            return new MPQuery(this);
        }

        public Builder setNear(MPPoint near) {
            if (near != null ) {
                this.near = near;
                this.nearFloor = near.getFloorIndex();
            } else {
                this.near = null;
            }

            return this;
        }

        /**
         * Wraps the MPLatLng in a new MPPoint; nearFloor is not touched.
         */
        public Builder setNear(MPLatLng point) {
            this.near = point != null ? new MPPoint(point) : null;
            return this;
        }

        public Builder setNear(double lat, double lng) {
            near = new MPPoint(lat, lng);
            return this;
        }

        public Builder setQuery(String query) {
            if (query != null) {
                // Lowercases and trims the text, replaces each QUERY_SEPARATOR_PATTERN match with
                // a space, then replaces QUERY_SPACING_PATTERN matches with a single space and
                // trims again.
                String cleanedQuery = MPConstants.QUERY_SEPARATOR_PATTERN.matcher(query.trim().toLowerCase(Locale.ROOT)).replaceAll(Matcher.quoteReplacement(" "));
                this.query = MPConstants.QUERY_SPACING_PATTERN.matcher(cleanedQuery).replaceAll(" ").trim();
            } else {
                this.query = null;
            }

            return this;
        }

        public Builder setQueryProperties(List<String> queryProperties) {
            if (queryProperties == null) {
                this.queryProperties = null;
            } else {
                // Works on a copy, so the caller's list is not changed. replaceAll swaps only
                // entries exactly equal to roomId, before lowercasing, and every entry must be
                // non-null for toLowerCase.
                ArrayList<String> givenList = new ArrayList( queryProperties );
                java.util.Collections.replaceAll( givenList, "roomId", "externalId");

                final int listSize = givenList.size();
                for (int i=0; i < listSize; i++) {
                    givenList.set(i, givenList.get(i).toLowerCase(Locale.ROOT));
                }

                this.queryProperties = givenList;
            }

            return this;
        }
    }

    MPQuery() {
        // Empty property list and query text, with near set to (0, 0).
        miQuery = new MIQuery(new ArrayList<String>(0), "", new MICoordinate(0.0, 0.0), 2.1474836E09F, new ArrayList<MIOrdering>(0));
    }

    MPQuery(Builder builder) {
        // Null or empty query text becomes an empty string for MIQuery, while this.query keeps the
        // builder's value.
        String aQuery = !TextUtils.isEmpty(builder.query) ? builder.query : "";
        // Without builder properties the search uses name and externalId; these defaults are not
        // lowercased, unlike names added through the Builder.
        ArrayList<String> queryProperties = builder.queryProperties != null ? new ArrayList<>(builder.queryProperties) : new ArrayList<>(Arrays.asList("name", "externalId"));

        MICoordinate miNear;
        MPPoint near = builder.near;
        if (near != null) {
            miNear = near.getMICoordinate();
        } else {
            miNear = new MICoordinate(0.0, 0.0);
        }

        ArrayList<MIOrdering> orderings = new ArrayList<>(0);
        // Passed even when there is no near point; it is 0 unless setNear(MPPoint) set it.
        float nearFloor = builder.nearFloor;

        this.query = builder.query;
        this.near = builder.near;
        this.miQuery = new MIQuery(queryProperties, aQuery, miNear, nearFloor, orderings);
    }

    /**
     * Lists the parts present, comma-separated, with the trailing comma removed. Query text plus a
     * near point gives query,near, a near point alone gives near, and neither gives an empty
     * string.
     */
    String toLogString() {
        StringBuilder types = new StringBuilder();

        // the query types are either query, near or both
        if (query != null && query.length() != 0) {
            types.append("query");
            types.append(",");
        }

        if (near != null) {
            types.append("near");
            types.append(",");
        }

        if (types.length() != 0) {
            types.deleteCharAt(types.length() - 1);
        }

        return types.toString();
    }

    /**
     * Changes only the query text used by toLogString. The MIQuery built earlier keeps its old
     * text.
     */
    public void setQuery(String query) {
        this.query = query;
    }
}
