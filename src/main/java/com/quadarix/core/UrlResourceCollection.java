/*
 * Data object that Gson fills from a JSON object holding a name, a list of resource groups and a
 * total estimated size, and that looks up one group by its type.
 */
package com.quadarix.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class UrlResourceCollection {

    @SerializedName("Name")
    private String name;

    @SerializedName("resources")
    private List<UrlResourceGroup> resources;

    @Expose
    @SerializedName("totalEstimatedSize")
    private long totalSize;

    List<UrlResourceGroup> getGroups() {

        return resources;
    }

    long getTotalSize() {

        return totalSize;
    }

    @Nullable
    UrlResourceGroup getGroup(final @NonNull MPUrlResourceGroupType type) {

        // Scans in list order, so when several groups share a type the first one wins; returns
        // null when none matches.
        for (final UrlResourceGroup rg : resources) {
            if (rg.getType() == type) {
                return rg;
            }
        }

        return null;
    }
}
