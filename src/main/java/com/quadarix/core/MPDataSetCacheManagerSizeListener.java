package com.quadarix.core;

/**
 * Used in conjunction with MPDataSetCacheManager.getSyncSizesForDataSetCaches to notify of when the sync size that will approximate how much room a downloading DataSet will occupy on a device.
 * 
 */
public interface MPDataSetCacheManagerSizeListener 
{
    /**
     * Gets called before the sync sizes are calculated
     */
    void onGettingSyncSizesWillStart();

    /**
     * Gets called when the size of a DataSet cache object is ready
     */
    void onDataSetCacheSizeReady(MPDataSetCache mpDataSetCache);

    /**
     * Gets called when the size of a DataSet cache item is ready
     */
    void onDataSetCacheItemSizeReady(MPDataSetCacheItem mpDataSetCacheItem);

    /**
     * Gets called when getting the sync sizes is done
     */
    void onGettingSyncSizesDone();

}
