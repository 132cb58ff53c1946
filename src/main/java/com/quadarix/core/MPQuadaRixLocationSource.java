/*
 * Loads locations on a background thread through a LocationCollectionLoader, merges each batch of
 * added, updated and deleted locations into one list cached under QuadaRix.getLocationsCacheKey(),
 * and tells observers about each kind of change. startLoading decides from the current status
 * whether to start a load thread; that thread runs fetchLocations, which stores the result
 * listener and passes syncListener to the loader. For an error-free batch, syncListener first
 * waits for venue and building data, directly or through QuadaRix's onSyncReadyListener, and turns
 * buildings, floors and venues into extra locations and deletion ids. It then applies both sets in
 * the order added, updated, deleted, sets the status and calls the result listener. Status changes
 * go through setStatus, which reaches observers and the internal status listener; only the status
 * field itself is guarded by LOCK.
 */
package com.quadarix.core;

import android.content.Context;

import com.quadarix.core.errors.MIError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Location source backed by a LocationCollectionLoader; keeps one cache list per cache key, forwards batch
 * changes to observers, and reports progress through status changes and a result listener.
 */
public class MPQuadaRixLocationSource implements MPLocationSource {
    /**
     * Only terminate() sets this and nothing here clears it. It is checked before a load thread
     * starts, at the top of fetchLocations and in loadVenuesAndBuildings, so work stops at those
     * points once the source is terminated.
     */
    private final AtomicBoolean terminated = new AtomicBoolean();

    /**
     * Created in the constructor and set to null by terminate(); methods copy it into a local
     * before use. Its fileName field is both the key passed to load() and the URL that
     * refreshIfChanged compares against.
     */
    private LocationCollectionLoader locationProvider;
    /**
     * Single slot for the internal status listener; it hears each status change after the
     * observers have, with -1 as its second argument.
     */
    private MPLocationSourceOnStatusChangedListener statusListener;
    /**
     * Written by fetchLocations on the load thread from the listener given to startLoading, and
     * null when loading was started by getLocations. syncListener reads it only when a batch
     * finishes, so a newer load replaces the listener that an older, still pending batch reports
     * to.
     */
    private OnResultReadyListener resultListener;

    /**
     * Copy of the error that came with the most recent batch, or null when that batch had none;
     * this is what resultListener receives on the error paths.
     */
    private MIError lastError;

    /**
     * Keyed by QuadaRix.getLocationsCacheKey(); getLocations() returns the cached list itself,
     * so later merges change what callers already hold.
     */
    private final HashMap<String, List<MPLocation>> locationCache = new HashMap<>(1);

    /**
     * addLocationsObserver removes before adding, so each observer is held once; every
     * notification walks this list in order.
     */
    private final List<MPLocationsObserver> observers = new ArrayList<>(1);

    /**
     * Read and written under LOCK through currentStatus and setStatus; starting at NOT_INITIALIZED
     * makes the first startLoading call choose to load.
     */
    private MPLocationSourceStatus status = MPLocationSourceStatus.NOT_INITIALIZED;

    /**
     * Static, so one lock is shared by every instance of this class, not held per source.
     */
    private static final Object LOCK = new Object();

    /**
     * Used as the capacity of the empty list getLocations returns and, minus one, as the -1 passed
     * to statusListener.
     */
    public static final int INITIAL_VALUE = 0;

    /**
     * Last thread created by startLoading; a new one is made only when this is null or no longer
     * alive.
     */
    private Thread loadThread;

    /**
     * Receives each batch from the loader. A null batch sets UNAVAILABLE, notifies resultListener
     * with the error and returns.
     */
    private final DataCallback<LocationCollection> syncListener =
            new DataCallback<LocationCollection>() {

                // A batch that arrives with an error is never merged, even if it carries
                // locations. An error-free batch continues asynchronously, so this method can
                // return before the cache, observers or resultListener have been touched.
                @Override
                public void onResult(LocationCollection locationBatch, MIError error) {

                    if(locationBatch == null)
                    {
                        // With a null error lastError stays null, so resultListener can be called
                        // with null even though the batch was missing.
                        lastError = error != null ? new MIError(error) : null;
                        MPQuadaRixLocationSource.this.setStatus(MPLocationSourceStatus.UNAVAILABLE);
                        if (MPQuadaRixLocationSource.this.resultListener != null) {
                            MPQuadaRixLocationSource.this.resultListener.onResultReady(MPQuadaRixLocationSource.this.lastError);
                        }
                        return;
                    }

                    // added is checked for null below; the three lists are taken into locals here
                    // so the lambda further down can still use them after loadVenuesAndBuildings
                    // returns.
                    List<MPLocation> added = locationBatch.getAddedLocations();
                    List<MPLocation> updated = locationBatch.getUpdatedLocations();
                    List<String> deleted = locationBatch.getDeletedLocationIds();

                    MPDebugLog.LogD("MPQuadaRixLocationSource", "Got locations - continue(1) - Got error: " + error);

                    lastError = error != null ? new MIError(error) : null;
                    // These flags describe only the loader's batch; applyLocationChanges combines
                    // them with matching flags for the venue-built lists.
                    boolean hasAdded   = added   != null && !added.isEmpty();
                    boolean hasUpdated = !updated.isEmpty();
                    boolean hasDeleted = !deleted.isEmpty();
                    boolean hasNoErrors = error == null;

                    // The lambda runs inside this call when venue and building collections are
                    // already present, or later when QuadaRix calls the sync listener set in
                    // loadVenuesAndBuildings.
                    if( hasNoErrors )
                    {
                        //also try and resolve venues & buildings
                        loadVenuesAndBuildings(
                                (venueAdded, venueUpdated, venueDeleted,venueLoadErrors) ->
                                        applyLocationChanges(hasAdded,
                                                hasUpdated,
                                                hasDeleted,
                                                added,
                                                updated,
                                                deleted,
                                                venueAdded,
                                                venueUpdated,
                                                venueDeleted,
                                                venueLoadErrors)
                                );
                    }
                    else {
                        // Set to UNAVAILABLE even if the cache already holds locations from an
                        // earlier batch; the cache itself is left as it was.
                        MPQuadaRixLocationSource.this.setStatus(MPLocationSourceStatus.UNAVAILABLE);

                        MPDebugLog.LogI("MPQuadaRixLocationSource",
                                new StringBuilder("onLocationsReady( updated ): status: ")
                                        .append(MPQuadaRixLocationSource.this.currentStatus())
                                        .append(", miError: ")
                                        .append(MPQuadaRixLocationSource.this.lastError)
                                        .toString());

                        // Reached without merging anything, so the listener gets the batch's error
                        // while observers only saw the status change.
                        if (MPQuadaRixLocationSource.this.resultListener != null) {
                            MPDebugLog.LogI("MPQuadaRixLocationSource", "Invoking listener (2) ");
                            MPQuadaRixLocationSource.this.resultListener.onResultReady(MPQuadaRixLocationSource.this.lastError);
                        }
                    }
                }

                // Applies the merged batch and notifies observers in the order added, updated,
                // deleted, then sets status and finally calls resultListener with miError when
                // set, otherwise with lastError.
                private void applyLocationChanges(boolean hasAdded,
                                                  boolean hasUpdated,
                                                  boolean hasDeleted,
                                                  List<MPLocation> added,
                                                  List<MPLocation> updated,
                                                  List<String> deleted,
                                                  List<MPLocation> venueAdded,
                                                  List<MPLocation> venueUpdated,
                                                  List<String> venueDeleted,
                                                  MIError miError ) {
                    // Venue lists are null when venue loading failed, because
                    // loadVenuesAndBuildings then calls onLoaded with three nulls and an error;
                    // these checks treat that the same as empty lists.
                    boolean venuesHaveAdded = venueAdded != null && !venueAdded.isEmpty();
                    boolean venuesHaveUpdated = venueUpdated != null && !venueUpdated.isEmpty();
                    boolean venuesHaveDeleted = venueDeleted != null && !venueDeleted.isEmpty();

                    boolean eligibleForAdded = hasAdded || venuesHaveAdded;
                    boolean eligibleForUpdated = hasUpdated || venuesHaveUpdated;
                    boolean eligibleForDeleted = hasDeleted || venuesHaveDeleted;

                    // Nothing to apply from either side, so the status reflects what earlier
                    // batches left: a cache list with at least one location gives AVAILABLE, a
                    // missing or empty one gives UNAVAILABLE.
                    if(!eligibleForAdded && !eligibleForUpdated && !eligibleForDeleted )
                    {
                        String venueId = QuadaRix.getLocationsCacheKey();
                        List<MPLocation> locations = locationCache.get(venueId);

                        boolean noExistingLocations = locations == null || locations.isEmpty();

                        if( noExistingLocations ) {
                            MPQuadaRixLocationSource.this.setStatus(MPLocationSourceStatus.UNAVAILABLE);
                        } else {
                            MPQuadaRixLocationSource.this.setStatus(MPLocationSourceStatus.AVAILABLE);
                        }

                    }
                    else
                    {
                        // Each kind is merged into the cache before observers hear of it, so an
                        // observer calling getLocations from its callback already sees the merged
                        // list.
                        boolean hasAddChanges = false;
                        if( eligibleForAdded ) {
                            hasAddChanges = mergeAdded( added, venueAdded );
                        }
                        if( hasAddChanges ) {

                            // Counts only sides that have items; for example 3 loader locations
                            // plus 2 venue-built ones give a list of 5, loader locations first,
                            // delivered in one call per observer.
                            int itemCount = 0;
                            if( hasAdded ) {
                                itemCount += added.size();
                            }
                            if( venuesHaveAdded ) {
                                itemCount += venueAdded.size();
                            }

                            if( itemCount > 0 ) {
                                List<MPLocation> locations = new ArrayList<>( itemCount );

                                if( hasAdded ) {
                                    locations.addAll( added );
                                }
                                if( venuesHaveAdded ) {
                                    locations.addAll( venueAdded );
                                }

                                // Added locations are reported through onLocationsUpdated, the
                                // same callback used for updates, so observers get no separate add
                                // event.
                                for (MPLocationsObserver observer : observers) {
                                    observer.onLocationsUpdated(locations, MPQuadaRixLocationSource.this);
                                }
                            }
                        }
                        // Updates are applied after additions, so a location added and updated in
                        // the same round is replaced by its updated form before observers hear of
                        // the update.
                        boolean hasUpdateChanges = false;
                        if( eligibleForUpdated ) {
                            hasUpdateChanges = mergeUpdated( updated, venueUpdated );
                        }
                        if( hasUpdateChanges ) {

                            int itemCount = 0;
                            if( hasUpdated ) {
                                itemCount += updated.size();
                            }
                            if( venuesHaveUpdated ) {
                                itemCount += venueUpdated.size();
                            }

                            if( itemCount > 0 ) {
                                List<MPLocation> locations = new ArrayList<>( itemCount );

                                if( hasUpdated ) {
                                    locations.addAll( updated );
                                }
                                if( venuesHaveUpdated ) {
                                    locations.addAll( venueUpdated );
                                }

                                // Observers receive the incoming updated locations, including any
                                // whose id matched nothing in the cache.
                                for (MPLocationsObserver observer : observers) {
                                    observer.onLocationsUpdated(locations, MPQuadaRixLocationSource.this);
                                }
                            }
                        }
                        // Observers receive the removed MPLocation objects, not the ids; null from
                        // mergeDeleted or an empty result sends no deletion event.
                        boolean hasDeleteChanges = false;
                        List<MPLocation> locationsForDeletion = null;
                        if( eligibleForDeleted ) {
                            locationsForDeletion = mergeDeleted( deleted, venueDeleted );
                            hasDeleteChanges = locationsForDeletion != null && !locationsForDeletion.isEmpty();
                        }
                        if( hasDeleteChanges ) {

                            for (MPLocationsObserver observer : observers) {
                                observer.onLocationsDeleted(locationsForDeletion, MPQuadaRixLocationSource.this);
                            }
                        }
                        // Set after all three rounds of notification, even when every merge turned
                        // out to change nothing.
                        MPQuadaRixLocationSource.this.setStatus(MPLocationSourceStatus.AVAILABLE);

                    }
                    // Runs after the status is set in both branches; miError, the venue-loading
                    // error, takes precedence over lastError.
                    if (MPQuadaRixLocationSource.this.resultListener != null) {
                        MPDebugLog.LogI("MPQuadaRixLocationSource", "Invoking listener (1)");
                        MPQuadaRixLocationSource.this.resultListener.onResultReady(miError != null ? miError : MPQuadaRixLocationSource.this.lastError);
                    }
                }

                // Appends both lists to the cached list, creating and storing a new list when the
                // key has none yet. It returns true whenever either argument is non-null, even if
                // both are empty; the caller then skips observers because itemCount stays 0. Ids
                // are not checked, so a location added twice appears twice.
                private boolean mergeAdded(List<MPLocation> added, List<MPLocation> venueAdded) {

                    boolean mergedOk = false;

                    int addCount = 0;
                    if( added != null ) {
                        addCount += added.size();
                    }
                    if( venueAdded != null ) {
                        addCount += venueAdded.size();
                    }

                    if( added != null || venueAdded != null )
                    {
                        String venueId = QuadaRix.getLocationsCacheKey();
                        List<MPLocation> locations = locationCache.get(venueId);

                        boolean add2Cache = false;
                        if( locations == null )
                        {
                            // Capacity is the combined size, with at least 1.
                            locations = new ArrayList<>( addCount > 0 ? addCount : 1 );
                            add2Cache = true;
                        }

                        if ( added != null && ! added.isEmpty() )
                        {
                            locations.addAll(added);
                        }

                        if ( venueAdded != null && ! venueAdded.isEmpty() )
                        {
                            locations.addAll(venueAdded);
                        }

                        // An existing list is changed in place, so lists already returned by
                        // getLocations see the new entries without a put.
                        if( add2Cache ) {
                            locationCache.put(venueId, locations);
                        }

                        mergedOk = true;
                    }

                    return mergedOk;
                }

                // Replaces cached entries whose getLocationId matches an incoming location and
                // returns true when either argument is non-null. Incoming locations whose id is
                // not cached are dropped, not appended. Venue updates go into the lookup after
                // loader updates, so for a shared id the venue-built location wins.
                private boolean mergeUpdated(List<MPLocation> updated, List<MPLocation> venueUpdated) {

                    boolean mergedOk = false;

                    int totalNewCount = 0;
                    if( updated != null ) {
                        totalNewCount += updated.size();
                    }
                    if( venueUpdated != null )
                    {
                        totalNewCount += venueUpdated.size();
                    }

                    if( updated != null || venueUpdated != null )
                    {
                        String venueId = QuadaRix.getLocationsCacheKey();
                        List<MPLocation> locations = locationCache.get(venueId);
                        if( locations == null )
                        {
                            locations = new ArrayList<>( totalNewCount );
                        }
                        boolean hasUpdated = false;
                        HashMap<String,MPLocation> lookup = new HashMap<>( totalNewCount );

                        if ( updated != null && ! updated.isEmpty() )
                        {
                            for ( MPLocation location : updated )
                            {
                                lookup.put( location.getLocationId(), location );
                            }
                            hasUpdated = true;
                        }
                        if ( venueUpdated != null && ! venueUpdated.isEmpty() )
                        {
                            for ( MPLocation location : venueUpdated )
                            {
                                lookup.put( location.getLocationId(), location );
                            }
                            hasUpdated = true;
                        }
                        if( hasUpdated ) {
                            // set() replaces in place, so positions and list size stay the same;
                            // if the cache holds one id more than once, every copy is replaced.
                            for( int i = locations.size() - 1; i >= 0 ; --i ) {
                                MPLocation existing = locations.get( i );
                                String key = existing.getLocationId();
                                MPLocation newLocation = lookup.get( key );
                                if( newLocation != null ) {
                                    locations.set( i, newLocation );
                                }
                            }
                        }

                        // When no list existed, the new one is stored even though it is empty, so
                        // the key has a list from now on.
                        if( locationCache.get( venueId ) == null ) {
                            locationCache.put(venueId, locations);
                        }

                        mergedOk = true;
                    }
                    return mergedOk;
                }

                // Collects cached locations whose id is in either list, removes them from the
                // cached list and returns them. It returns null when both lists are null or the
                // key has no cached list, and an empty list when no id matches. contains() is a
                // linear scan, so cost grows with cached size times the number of ids.
                private List<MPLocation> mergeDeleted(List<String> deleted, List<String> venueDeleted) {

                    boolean hasDeleted = deleted != null;
                    boolean hasVenueDeleted = venueDeleted != null;

                    if (!(hasDeleted || hasVenueDeleted))
                    {
                        return null;
                    }

                    String venueId = QuadaRix.getLocationsCacheKey();
                    List<MPLocation> locations = locationCache.get(venueId);

                    if( locations == null )
                    {
                        return null;
                    }

                    int totalDeleteCount = 0;
                    if ( hasDeleted ) {
                        totalDeleteCount += deleted.size();
                    }

                    if ( hasVenueDeleted ) {
                        totalDeleteCount += venueDeleted.size();
                    }


                    List<MPLocation> locationsToDelete = new ArrayList<>( totalDeleteCount );

                    for (MPLocation location : locations)
                    {
                        String locationId = location.getLocationId();
                        if ( hasDeleted
                                && deleted.contains(locationId) )
                        {
                            locationsToDelete.add(location);
                        }

                        if ( hasVenueDeleted
                                && venueDeleted.contains(locationId) )
                        {
                            locationsToDelete.add(location);
                        }
                    }

                    // Removal waits until the scan ends, because removing from the list inside its
                    // for-each loop would throw ConcurrentModificationException; remove(Object)
                    // drops the first element equal to each one.
                    if( ! locationsToDelete.isEmpty() ) {
                        for (MPLocation location : locationsToDelete) {
                            locations.remove( location );
                        }
                    }

                    return locationsToDelete;
                }

                // After termination it returns without calling locationCallback, so that batch is
                // never merged and resultListener is not called for it.
                private void loadVenuesAndBuildings(LocationsCallback locationCallback)
                {
                    QuadaRix quadaRix = QuadaRix.getInstance();

                    if( terminated.get() ) {
                        return;
                    }

                    MPVenueCollection venues = quadaRix.getVenueCollection();
                    MPBuildingCollection buildings = quadaRix.getBuildingCollection();

                    // Both collections present: the venue locations are built and applied on this
                    // thread, within the current onResult call.
                    if ( venues != null && buildings != null ) {
                        processVenuesAndBuildings(venues, buildings, locationCallback);
                        return;
                    }

                    // Wait until the venue and building data has been synchronized
                    OnSyncDataReadyListener setBackTo = error ->
                    {
                        if (error == null) {
                            MPVenueCollection venueList = quadaRix.getVenueCollection();
                            MPBuildingCollection buildingList = quadaRix.getBuildingCollection();

                            if (venueList != null && buildingList != null) {
                                processVenuesAndBuildings( venueList, buildingList, locationCallback);
                            }
                            else {
                                // The message text is filled only in developer mode; otherwise the
                                // error carries code 5002 with an empty message.
                                String errorMessage = "";
                                if( MPDebugLog.isDeveloperMode() ) {
                                    if (buildingList == null && venueList == null) {
                                        errorMessage = "Missing building and venue data";
                                    } else if (buildingList == null) {
                                        errorMessage = "Missing building data";
                                    } else
                                    {
                                        errorMessage = "Missing venue data";
                                    }
                                }
                                // Three nulls plus the error reach applyLocationChanges, which
                                // then applies only the loader's batch and forwards this error.
                                locationCallback.onLoaded( null, null, null, new MIError( 5002, errorMessage ) );
                            }
                        }
                        else
                        {
                            // A sync error is passed on as the venue error, so the loader's batch
                            // is still applied and the listener gets the sync error.
                            MPDebugLog.LogE("MPQuadaRixLocationSource",error.toString());
                            locationCallback.onLoaded( null, null, null, error );
                        }
                    };

                    String msg = "Setting onSyncReadyListener: " + setBackTo;
                    MPDebugLog.LogI("QuadaRix",msg);

                    // Stored in QuadaRix's onSyncReadyListener field; locationCallback runs only
                    // if that listener is later invoked.
                    quadaRix.onSyncReadyListener = setBackTo;

                }

                // A first pass counts expected sizes for state values 1, 2 and 3, used for list
                // capacities and the developer-mode asserts. The second pass builds locations from
                // buildings and their floors, the third adds the venues themselves. The three
                // lists reach applyLocationChanges as added, updated and deleted, so state 3
                // yields ids that are removed from the cache rather than locations.
                private void processVenuesAndBuildings(MPVenueCollection venueList, MPBuildingCollection buildingList, LocationsCallback locationsCallback) {

                    List<MPVenue> venues = venueList.getVenueList();
                    List<MPBuilding> buildings = buildingList.buildings;
                    List<MPFloor> floors;

                    int polyCount = 0;
                    int lineCount = 0;
                    int pointCount = 0;

                    boolean isDeveloperMode = MPDebugLog.isDeveloperMode();

                    List<String> logBuildings = null;

                    if( isDeveloperMode ) {
                        logBuildings = new ArrayList<String>();
                    }

                    // Venues with a state other than 1, 2 or 3 are counted nowhere and, in the
                    // third pass below, produce nothing.
                    for (MPVenue venue : venues) {
                        int venueType = venue.getStateBits();
                        switch (venueType) {
                            case 1:
                                ++polyCount;
                                break;
                            case 2:
                                ++lineCount;
                                break;
                            case 3:
                                ++pointCount;
                        }
                    }

                    for (MPBuilding building : buildings) {
                        int dataType = building.getLoadState();
                        if (dataType == 0) {
                            continue;
                        }
                        // The building plus its floors: a building with state 2 and 3 floors adds
                        // 4 to lineCount.
                        int typeCount = 1;
                        floors = building.getFloors();
                        if (!floors.isEmpty()) {
                            typeCount += floors.size();
                        }
                        switch (dataType) {
                            case 1: {
                                polyCount += typeCount;
                                break;
                            }
                            case 2: {
                                lineCount += typeCount;
                                break;
                            }
                            case 3: {
                                pointCount += typeCount;
                                break;
                            }
                        }
                    }

                    List<MPLocation> polygons = new ArrayList<>(polyCount);
                    List<MPLocation> lines = new ArrayList<>(lineCount);
                    List<String> points = new ArrayList<>(pointCount);

                    for (MPBuilding building : buildings) {

                        // Called before the load-state check, so skipped buildings are initialised
                        // too.
                        building.initFloors();

                        int buildingType = building.getLoadState();
                        if (buildingType == 0) {
                            continue;
                        }

                        boolean include = false;

                        // The break at the end of the body stops at the first venue whose area
                        // contains the building's anchor, leaving include true and tagging every
                        // entry with that venue's administrative id. With no containing venue, or
                        // no venues at all, include ends false and the building adds nothing.
                        for (MPVenue venue : venues) {
                            if (venue.isInside(building.getAnchor())) {
                                include = true;
                            } else {
                                include = false;
                            }
                            if (!include) {
                                continue;
                            }
                            floors = building.getFloors();
                            String venueId = venue.getAdministrativeId();
                            switch (buildingType) {
                                case 1: {
                                    polygons.add(building.toLocation(venueId));
                                    for (MPFloor floor : floors) {
                                        polygons.add(floor.buildLocation(venueId));
                                    }
                                    break;
                                }
                                case 2: {
                                    lines.add(building.toLocation(venueId));
                                    for (MPFloor floor : floors) {
                                        lines.add(floor.buildLocation(venueId));
                                    }
                                    break;
                                }
                                case 3: {
                                    points.add(building.getId());
                                    for (MPFloor floor : floors) {
                                        points.add(floor.getFloorId());
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        // Buildings outside every venue are only recorded for the log; because
                        // they were still counted in the first pass, the list sizes then fall
                        // short of the counts and the asserts below fail.
                        if (isDeveloperMode) {
                            if (!include && logBuildings != null) {
                                logBuildings.add(building.getName());
                            }
                        }
                    }

                    for (MPVenue venue : venues) {
                        int dataType = venue.getStateBits();
                        switch (dataType) {
                            case 1:
                                polygons.add(venue.buildLocation());
                                break;
                            case 2:
                                lines.add(venue.buildLocation());
                                break;
                            case 3:
                                points.add(venue.getId());
                        }
                    }

                    // Runs only once all three lists are built, because the loops above read the
                    // venues and the buildings' load states.
                    venueList.releaseVenues();

                    for (MPBuilding building : buildingList.buildings) {
                        building.clearLoadState();
                    }

                    if (isDeveloperMode) {
                        if( logBuildings != null && !logBuildings.isEmpty() ) {
                            for (String building : logBuildings) {
                                MPDebugLog.LogE("MPQuadaRixLocationSource",
                                        "Error: Building \"" + building
                                                + "\" is outside a venue's boundaries."
                                                + " Please report this error to ExampleVendor.");
                            }
                        }
                        // Each assert compares a first-pass count with what was actually built, so
                        // a mismatch points back to the building log entries.
                        MPDebugLog.Assert(polygons.size() == polyCount, "Check the error message(s) printed out in the console");
                        MPDebugLog.Assert(lines.size() == lineCount, "Check the error message(s) printed out in the console");
                        MPDebugLog.Assert(points.size() == pointCount, "Check the error message(s) printed out in the console");
                    }

                    // The error is always null here, so applyLocationChanges falls back to
                    // lastError for the listener.
                    locationsCallback.onLoaded( polygons, lines, points, null );
                }
            };

    /**
     * The loader takes the API key and language current at construction. Nothing loads here;
     * loading begins with getLocations or requestLocations.
     */
    public MPQuadaRixLocationSource(WeakReference<Context> context) {

        locationProvider = new LocationCollectionLoader(context,
                QuadaRix.getAPIKey(),
                QuadaRix.getLanguage());

        status = MPLocationSourceStatus.NOT_INITIALIZED;
    }

    /**
     * Fixed id constant for this source.
     */
    @Override
    public int getSourceId() {
        return 51966;
    }

    @Override
    public MPLocationSourceStatus getStatus() {
        return currentStatus();
    }

    /**
     * Package-private so the nested listener and startLoading read the status under the same lock
     * that setStatus writes with.
     */
    MPLocationSourceStatus currentStatus(){
        synchronized (MPQuadaRixLocationSource.LOCK) {
            return status;
        }
    }

    /**
     * Ignores null; adding an observer already present moves it to the end of the notification
     * order.
     */
    @Override
    public void addLocationsObserver(MPLocationsObserver observer) {
        if (observer != null) {
            observers.remove(observer);
            observers.add(observer);
        }
    }

    @Override
    public void removeLocationsObserver(MPLocationsObserver observer) {
        if (observer != null) {
            observers.remove(observer);
        }
    }

    /**
     * Each call replaces the previous listener rather than adding another.
     */
    public void setInternalOnStatusChangeListener(MPLocationSourceOnStatusChangedListener listener) {
        statusListener = listener;
    }

    /**
     * Forces a reload unless the status is INITIALISING or the previous load thread is still
     * alive; in those cases the listener is dropped and never called.
     */
    void requestLocations(OnResultReadyListener listener) {
        startLoading( /* skipIfLoaded: */ false, listener );
    }

    /**
     * Empties the map, so lists already returned by getLocations keep their contents but are no
     * longer updated by merges. The status is left unchanged: with AVAILABLE, a later getLocations
     * does not reload and returns a new empty list.
     */
    @Override
    public void clearCache() {
        locationCache.clear();
        LocationCollectionLoader locationProvider = this.locationProvider;
        if (locationProvider != null) {
            locationProvider.clearMemory();
        }
    }

    /**
     * The load runs on another thread, so this returns whatever is cached at this moment, possibly
     * a new empty list that is not stored anywhere.
     */
    @Override
    public List<MPLocation> getLocations() {
        startLoading( /* skipIfLoaded: */ true, null );
        List<MPLocation> locations = locationCache.get( QuadaRix.getLocationsCacheKey() );
        return locations != null ? locations : new ArrayList<>( MPQuadaRixLocationSource.INITIAL_VALUE );
    }

    /**
     * Cache, observers and status are kept; only further loading is stopped and the loader
     * reference dropped.
     */
    @Override
    public void terminate() {
        terminated.set( true );
        if( locationProvider != null ) {
            locationProvider = null;
        }
    }

    /**
     * Passes the list straight to every observer without touching the cache or the status.
     */
    public void updateLocations(List<MPLocation> locations) {
        for (MPLocationsObserver l : this.observers) {
            l.onLocationsUpdated(locations, this);
        }
    }

    /**
     * Builds the locations URL from API key, language and applied user roles; when it equals the
     * loader's fileName nothing changes and false is returned. Otherwise the loader gets the new
     * roles, is told to skip its cache read, is moved to the new URL with its current memory value
     * copied under that URL, and a content sync is requested; it then returns true.
     */
    boolean refreshIfChanged() {
        LocationCollectionLoader locationProvider = this.locationProvider;
        final String url = CacheKeyBuilder.buildLocationsUrl(
                QuadaRix.getAPIKey(),
                QuadaRix.getLanguage(),
                QuadaRix.getAppliedUserRoles()
        );
        List<MPUserRole> userRoles = QuadaRix.getAppliedUserRoles();
        if (locationProvider.fileName.equals(url)) {
            return false;
        }
        locationProvider.userRoles = userRoles;
        // Read before fileName is reassigned below, so this is the value stored for the previous
        // URL.
        LocationCollection batch = locationProvider.getMemoryValue();
        locationProvider.skipCacheRead = true;
        locationProvider.fileName = url;
        if (batch != null) {
            locationProvider.memoryCache.put(url, batch);
        }
        QuadaRix.synchronizeContent(null);
        return true;
    }

    /**
     * Does nothing when the status is unchanged, so observers and statusListener hear each
     * transition once. Callbacks run on the caller's thread, outside LOCK, which may be the load
     * thread or a sync callback.
     */
    void setStatus( MPLocationSourceStatus newStatus )
    {
        if( MPQuadaRixLocationSource.this.currentStatus() != newStatus ) {
            synchronized (MPQuadaRixLocationSource.LOCK) {
                MPQuadaRixLocationSource.this.status = newStatus;
            }

            for (MPLocationsObserver observer : observers) {
                observer.onStatusChanged(newStatus, MPQuadaRixLocationSource.this);
            }
            MPLocationSourceOnStatusChangedListener statusListener = this.statusListener;
            if (statusListener != null) {
                // INITIAL_VALUE - 1 is 0 - 1, so the second argument is always -1.
                statusListener.onStatusChanged(newStatus, MPQuadaRixLocationSource.INITIAL_VALUE-1);
            }
        }
    }

    /**
     * NOT_INITIALIZED always loads; AVAILABLE and UNAVAILABLE load only when skipIfLoaded is
     * false; any other status, such as INITIALISING, never loads. It returns true when a new
     * thread was created, false otherwise.
     */
    private boolean startLoading( boolean skipIfLoaded,
                                  OnResultReadyListener resultListener) {
        boolean load = false;
        switch (MPQuadaRixLocationSource.this.currentStatus()) {
            case NOT_INITIALIZED:
                load = true;
                break;
            case AVAILABLE:
            case UNAVAILABLE:
                load = !skipIfLoaded;
                break;
            default:
                load = false;
                break;
        }

        if( load ) {
            boolean startThread = false;

            Thread loadThread = this.loadThread;
            // Even when a load is wanted, a live load thread means no new one is created, and
            // false is returned with the given listener unused.
            if (loadThread == null || !loadThread.isAlive()) {
                // Set before the thread exists, so calls made meanwhile fall into the default case
                // until a batch sets AVAILABLE or UNAVAILABLE.
                MPQuadaRixLocationSource.this.setStatus(MPLocationSourceStatus.INITIALISING);
                startThread = true;
            }
            if( startThread )
            {
                this.loadThread = new Thread( () -> fetchLocations( resultListener ) );

                // After termination the thread is created and stored but never started, true is
                // still returned, and the status stays INITIALISING.
                if( terminated.get() ) {
                    return true;
                }

                this.loadThread.start();
                return true;
            }
        }

        return false;
    }

    /**
     * Runs on the load thread: it stores the listener that syncListener will report to, then
     * starts the loader with its current fileName and syncListener as the callback.
     */
    private void fetchLocations( OnResultReadyListener resultListener )
    {
        if( terminated.get() ) {
            return;
        }

        this.resultListener = resultListener;
        LocationCollectionLoader locationProvider = this.locationProvider;
        locationProvider.load(locationProvider.fileName, syncListener);
    }
}
