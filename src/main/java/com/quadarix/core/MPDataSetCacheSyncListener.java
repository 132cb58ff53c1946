package com.quadarix.core;

/**
 * Listener on DataSet status, showing different statuses when the DataSet is being synced
 *
 */
public interface MPDataSetCacheSyncListener {

    /**
     * Status 1 started, 2 finished, 3 sync not allowed, as sent by MPDataSetCacheManager.
     */
    void onDataSetSyncStatusChanged(MPDataSetCache dataSetCache, int status);
}
