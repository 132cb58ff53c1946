package com.mapspeople.micommon;

import java.util.List;

/**
 * Told when a location source adds, changes or deletes locations.
 */
public interface MILocationsObserver {

    /**
     * @param locations new or changed locations; they replace those with the same id
     */
    void onLocationsUpdated(List<MILocation> locations, MILocationSource source);

    /**
     * @param locationIds the ids of the deleted locations
     */
    void onLocationsDeleted(List<Integer> locationIds, MILocationSource source);
}
