package com.quadarix.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * The <code>MPDataSetCacheScope</code> describes which pieces of data in a DataSet to cache when the 
 * {@link MPDataSetCache} is synchronized with the QuadaRix backend.
 *</p>
 *
 *\code
 *  // create new cache with scope
 *  MPDataSetCache cache = MPDataSetCacheManager.getInstance().addDataSetWithCachingScope(
 *          "solution-id-from-QuadaRix-dashboard",
 *          MPDataSetCacheScope.DETAILED
 *  );
 *\endcode
 *
 */
public enum MPDataSetCacheScope
{
    /**
     * <p>Synchronizes the JSON data and the images of a DataSet.</p>
     */
    BASIC(
            MPUrlResourceGroupType.TYPE_JSON,
            MPUrlResourceGroupType.TYPE_IMAGES
    ),

    /**
     * <p>Synchronizes everything included in the <code>BASIC</code> scope and then adds the external images.</p>
     */
    DETAILED(
            MPUrlResourceGroupType.TYPE_JSON,
            MPUrlResourceGroupType.TYPE_IMAGES,
            MPUrlResourceGroupType.TYPE_EXT_IMAGES
    ),

    /**
     * <p>Synchronizes everything included in the <code>DETAILED</code> scope and then adds the tiles.</p>
     */
    FULL(
            MPUrlResourceGroupType.TYPE_JSON,
            MPUrlResourceGroupType.TYPE_IMAGES,
            MPUrlResourceGroupType.TYPE_EXT_IMAGES,
            MPUrlResourceGroupType.TYPE_TILES
    );

    /**
     * Holds the group types cached at this level; each wider scope lists all types of the narrower
     * one.
     */
    private final List<MPUrlResourceGroupType> includedTypes;

    MPDataSetCacheScope(MPUrlResourceGroupType... groupTypes) {
        // Initial capacity 3 is only a hint; FULL holds four types and the list grows.
        includedTypes = new ArrayList<>(3);
        includedTypes.addAll(Arrays.asList(groupTypes));
    }

    /**
     * @return true if the {@link MPUrlResourceGroupType#TYPE_TILES} type is included in this type
     */
    public boolean hasTiles() {
        return typeIsIncluded(MPUrlResourceGroupType.TYPE_TILES);
    }

    /**
     * Checks the type of the group and if it is included in the current
     * {@link MPDataSetCacheScope} enum.
     *
     * @param groupType The {@link MPUrlResourceGroupType} to be checked. e.g {@link
     *                  MPUrlResourceGroupType#TYPE_IMAGES};
     * @return true if the type exists in current enum.
     */
    public boolean typeIsIncluded(MPUrlResourceGroupType groupType) {
        return includedTypes.contains(groupType);
    }
}
