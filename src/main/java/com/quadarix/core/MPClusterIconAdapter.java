package com.quadarix.core;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Interface for creating custom cluster icons.
 */
public interface MPClusterIconAdapter {

    /**
     * This is called for each cluster, receiving the underlying MPLocations
     * @param locations locations contained within this cluster
     * @return the icon for the cluster.
     */
    Bitmap getImage(List<MPLocation> locations);

}
