package com.quadarix.core;

/**
 * Listener on DataSet status.
 *
 */
public interface MPDataSetCacheListener {

    /**
     * Triggers whenever the status of a DataSet is updated.
     */
    void onDataSetStatusChanged(MPDataSetCache dataSetCache, int status);

}
