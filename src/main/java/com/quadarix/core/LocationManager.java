/*
 * Keeps one combined registry of locations fed by one or more MPLocationSource objects, and
 * presents them to a native MILocationService through a single adapter source. Source callbacks
 * are copied and posted to the location thread. There they update an R*-tree for rectangle search
 * and the id, rank and external-id maps, and are then converted and passed on to the registered
 * MILocationsObservers. Queries go to the native service, which answers with ranks; these are
 * mapped back to locations through sourceIdToLocationId and locationsById. The service exists only
 * when the native library loaded, setLocationSources must run before queries or loads, and
 * terminate marks the instance disposed and drops its sources.
 */
package com.quadarix.core;

import android.text.TextUtils;
import android.util.SparseArray;

import com.github.davidmoten.rtree.Entry;
import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.geometry.Geometries;
import com.github.davidmoten.rtree.geometry.Geometry;
import com.github.davidmoten.rtree.geometry.Rectangle;
import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.MIErrorEnum;
import com.quadarix.core.errors.QuadaRixException;
import com.quadarix.core.models.MPLatLng;
import com.mapspeople.micommon.MICoordinateBounds;
import com.mapspeople.micommon.MIGroup;
import com.mapspeople.micommon.MILocation;
import com.mapspeople.micommon.MILocationService;
import com.mapspeople.micommon.MILocationSource;
import com.mapspeople.micommon.MILocationSourceStatus;
import com.mapspeople.micommon.MILocationStatus;
import com.mapspeople.micommon.MILocationsObserver;
import com.mapspeople.micommon.MITextProperty;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/* package */ class LocationManager {
    /**
     * Rebuilt on every updateGroups call and handed whole to the native service; it is null until
     * the first call.
     */
    private ArrayList<MIGroup> groups;
    /**
     * Set only by terminate and never reset; posted work, observer callbacks, group rebuilding and
     * async deliveries check it and stop early once it is set.
     */
    private final AtomicBoolean disposed = new AtomicBoolean();

    /**
     * Used for search.
     */
    private RTree<MPLocation, Geometry> locationIndex = RTree.star().create();

    /**
     * RTree is immutable so we need to store the positions ourselves.
     */
    private final HashMap<MPLocation, MPLatLng> locationPositions = new HashMap<>();

    /**
     * Maps an external id to the ids of the locations carrying it.
     */
    private HashMap<String, ArrayList<String>> externalIdToLocationIds = new HashMap<>();

    /**
     * Assigned only in the constructor, and stays null when the native library is not loaded.
     */
    private MILocationService locationService = null;
    /**
     * Native observers registered through the adapter; they are notified on the location thread
     * after each update or delete batch.
     */
    private final List<MILocationsObserver> locationsObservers = new ArrayList<>();
    /**
     * The active sources; terminate clears this list and sets it to null.
     */
    private List<MPLocationSource> locationSources = new ArrayList<>();
    /**
     * Created lazily by getLiveLocationSource and cleared by terminate.
     */
    private MPLocationSource liveLocationSource;
    /**
     * The only source registered with the native service; it merges every MPLocationSource into
     * one.
     */
    private MILocationSource locationSourceAdapter = null;
    /**
     * Attached to every active source by setLocationSources; it feeds the index and the native
     * observers.
     */
    private MPLocationsObserver locationsObserver = null;
    /**
     * Combined status of all sources, written by recomputeStatus and read through getStatus and
     * the adapter's status method.
     */
    private MPLocationSourceStatus locationSourceStatus;

    /**
     * First insertion of an id is what triggers rank assignment in indexLocations.
     */
    private final HashMap<String, MPLocation> locationsById = new HashMap<>();
    /**
     * Rank to location id; ranks are the integer ids the native service reports back from queries
     * and deletes.
     */
    private final SparseArray<String> sourceIdToLocationId = new SparseArray<>();
    private final List<MPLocation> locationsCache = new ArrayList<>();
    /**
     * Group id to administrative id for venues and buildings, and to the category key for
     * categories; keys run 0, 1, 2 and so on with no gaps.
     */
    private SparseArray<String> groupIdToAdministrativeId = new SparseArray<>();

    /**
     * Same keys as the map above but for venues and buildings only.
     */
    private SparseArray<String> groupIdToAdministrativeIdAll = new SparseArray<>();
    /**
     * Key is the position of the type in the list given to setPoiTypes.
     */
    private final SparseArray<String> poiTypeNames = new SparseArray<>();

    /**
     * Loads the native libraries.
     */
    static {
        // Runs once per class load, before any constructor checks whether the library is present.
        NativeLibraryLoader.loadNativeLibrary();
    }
    /*package*/ LocationManager() {
        // Without the library nothing native is created, and the adapter and internal observer
        // stay null.
        if (NativeLibraryLoader.isLibraryLoaded("micommon")) {
            locationService = MILocationService.create();
            // The adapter is built before the observer because the observer's handlers pass it to
            // native observers as the source.
            createLocationSourceAdapter();
            createLocationsObserver();
        }
    }

    private void createLocationsObserver() {
        // Keeps a single internal observer per instance, so repeated calls cannot attach a second
        // one.
        if (locationsObserver != null) {
            return;
        }

        this.locationsObserver = new MPLocationsObserver() {

            @Override
            public void onStatusChanged(MPLocationSourceStatus status, MPLocationSource source) {
                // Posting puts status recomputation in the same queue as update and delete
                // batches, so it sees them in arrival order.
                TaskExecutor.postLocation(this::recomputeStatus);
            }

            @Override
            public void onLocationsUpdated(final List<MPLocation> locations,
                                           final MPLocationSource source) {
                // A null list is ignored, and so is any batch that arrives after terminate.
                if (locations != null && !disposed.get()) {
                    // The copy is taken before posting so that later changes the source makes to
                    // its own list cannot affect the queued work.
                    final List<MPLocation> locationsCopy = new ArrayList<>(locations);
                    TaskExecutor.postLocation(() -> applyUpdates(locationsCopy, locationsCopy, source));
                }
            }

            // Runs on the location thread in three steps: spatial indexing of new or moved
            // locations, rank and id mapping through indexLocations, and then conversion and
            // notification of the native observers.
            private void applyUpdates(List<MPLocation> locations, List<MPLocation> locationsCopy, MPLocationSource source) {
                for (MPLocation location : locations) {
                    // Each location starts from the current tree; the field is reassigned only in
                    // the branches below, so an unchanged location leaves it as it is.
                    RTree<MPLocation,Geometry> oldTree = locationIndex;
                    //Only index the location if it is new or its coordinate has changed
                    if(!locationPositions.containsKey(location) ||
                            (locationPositions.get(location).getLat() != location.getPosition().getLat()) ||
                            (locationPositions.get(location).getLng() != location.getPosition().getLng())) {

                        // A moved location still has entries at its old place, so all entries
                        // holding it are removed before the new geometry is added.
                        if (locationPositions.containsKey(location)) {
                            oldTree = removeFromIndex(oldTree, location);
                        }

                        // A polygon is stored by its coordinate bounds and not by its position, so
                        // a rectangle query hits it anywhere inside its outline.
                        if(location.getGeometry() instanceof MPPolygonGeometry) {

                            //Polygons are indexed by their coordinate bounds
                            MICoordinateBounds bounds = ((MPPolygonGeometry) location.getGeometry()).getCoordinateBounds();
                            // The arguments are southwest longitude, southwest latitude, northeast
                            // longitude and northeast latitude, giving x as longitude to match the
                            // points stored below.
                            Rectangle rectangle = Geometries.rectangleGeographic(bounds.getSouthwest().getLng(),
                                    bounds.getSouthwest().getLat(),
                                    bounds.getNortheast().getLng(),
                                    bounds.getNortheast().getLat());
                            //Hashmap used to keep track of previous postions
                            locationPositions.put(location,new MPLatLng(location.getPosition().getLatLng()));
                            //Adding location to search rTree
                            locationIndex = oldTree.add(location, rectangle);
                          }else{
                            //Hashmap used to keep track of previous postions
                            locationPositions.put(location,new MPLatLng(location.getPosition().getLatLng()));
                            //Adding location to search rTree
                            locationIndex = oldTree.add(location, Geometries.pointGeographic(location.getPosition().getLng(), location.getPosition().getLat()));

                        }

                    }
                }


                // Runs before the conversion so that new locations already carry a rank and every
                // rank maps back to its id by the time native observers receive the batch.
                indexLocations(locationsCopy, source);
                final ArrayList<MILocation> updates;
                // Sized to the batch, since at most one entry is kept per location.
                updates = new ArrayList<>(locationsCopy.size());
                for (MPLocation l : locationsCopy) {
                    final MILocation mil = l.toMILocation(LocationManager.this);
                    // Remove then add keeps only the last of any MILocations that compare equal,
                    // placed at the end; for example A, B, A2 with A2 equal to A ends as B, A2.
                    updates.remove(mil);
                    updates.add(mil);
                }

                // Native observers are given the adapter as the source, not the MPLocationSource
                // that sent the batch, because the adapter is the only source the service knows.
                for (MILocationsObserver observer : locationsObservers) {
                    observer.onLocationsUpdated(updates, locationSourceAdapter);
                }
            }

            @Override
            public void onLocationsDeleted(final List<MPLocation> locations,
                                           final MPLocationSource source) {
                if (locations != null && !disposed.get()) {
                    final List<MPLocation> locationsCopy = new ArrayList<>(locations);
                    // Handled on the location thread like updates, so a delete cannot overtake an
                    // update queued before it.
                    TaskExecutor.postLocation(() -> applyDeletes(locationsCopy, source));
                }
            }

            // Removes each location from the spatial index and the position map, then from the id,
            // rank and external-id maps, and finally reports the deleted ranks to native
            // observers.
            private void applyDeletes(List<MPLocation> locations, MPLocationSource source) {
                for (MPLocation location : locations) {
                    // Starts from the current tree; each delete writes the resulting tree back to
                    // the field.
                    RTree<MPLocation,Geometry> oldTree = locationIndex;
                    if(location.getGeometry() instanceof MPPolygonGeometry){
                        // A polygon whose position is null is left in the tree and in
                        // locationPositions.
                        if ( ((MPPolygonGeometry) location.getGeometry()).getPosition()!= null){
                            //Polygons are indexed by their coordinate bounds
                            MICoordinateBounds bounds = ((MPPolygonGeometry) location.getGeometry()).getCoordinateBounds();
                            // Built the same way as in applyUpdates, because the tree deletes an
                            // entry only when both its value and its geometry are equal to the
                            // ones given.
                            Rectangle rectangle = Geometries.rectangleGeographic(bounds.getSouthwest().getLng(),
                                    bounds.getSouthwest().getLat(),
                                    bounds.getNortheast().getLng(),
                                    bounds.getNortheast().getLat());
                            //Keeping track of locations added to rtree
                            locationPositions.remove(location);
                            //Deleting the location from the rtree
                            locationIndex = oldTree.delete(location,rectangle);
                        }
                    }else{
                        //Keeping track of locations added to rtree
                        locationPositions.remove(location);
                        //Deleting the location from the rtree
                        locationIndex = oldTree.delete(location, Geometries.pointGeographic(location.getPosition().getLng(), location.getPosition().getLat()));
                    }
                }


                // The maps are cleared in a separate pass after every spatial delete is done.
                for (MPLocation l : locations) {
                    locationsById.remove(l.getLocationId());
                    // The rank is the key in this map, so it is used here instead of the location
                    // id.
                    sourceIdToLocationId.remove(l.getRank());
                    if (l.getExternalId()!=null) {
                        // Only this location's id is dropped; the entry goes once no ids remain.
                        final ArrayList<String> mappedIds = externalIdToLocationIds.get(l.getExternalId());
                        if (mappedIds != null) {
                            mappedIds.remove(l.getLocationId());
                            if (mappedIds.isEmpty()) {
                                externalIdToLocationIds.remove(l.getExternalId());
                            }
                        }
                    }
                }

                // Native observers know locations only by rank, so the deleted ranks are what they
                // are sent.
                final ArrayList<Integer> deleteIds = new ArrayList<>(locations.size());
                for (MPLocation l : locations) {
                    deleteIds.add(l.getRank());
                }

                for (MILocationsObserver observer : locationsObservers) {
                    observer.onLocationsDeleted(deleteIds, locationSourceAdapter);
                }
        }


            // Counts sources by status and folds the counts into one value. For example AVAILABLE,
            // INITIALISING and UNAVAILABLE give INITIALISING, because one source is still
            // starting; AVAILABLE with NOT_INITIALIZED gives AVAILABLE; an empty list gives
            // UNAVAILABLE, because 0 unavailable equals 0 sources.
            private void recomputeStatus() {
                // recompute the combined status
                final MPLocationSourceStatus newStatus;

                // The list is null after terminate, which yields NOT_INITIALIZED.
                if(locationSources!=null) {
                    int initializing = 0;
                    int notinit = 0;
                    int unavail = 0;
                    int available = 0;
                    int totalSources = locationSources.size();
                    for (MPLocationSource source : locationSources) {
                        switch (source.getStatus()) {
                            case UNAVAILABLE:
                                ++unavail;
                                break;
                            case INITIALISING:
                                ++initializing;
                                break;
                            case NOT_INITIALIZED:
                                ++notinit;
                                break;
                            case AVAILABLE:
                            // Any status not listed above is counted as available.
                            default:
                                ++available;
                                break;
                        }
                    }

                    // Each of these first three tests needs every source to share that one status.
                    if (unavail == totalSources) {
                        newStatus = MPLocationSourceStatus.UNAVAILABLE;
                    } else if (initializing == totalSources) {
                        newStatus = MPLocationSourceStatus.INITIALISING;
                    } else if (notinit == totalSources) {
                        newStatus = MPLocationSourceStatus.NOT_INITIALIZED;
                    } else if (initializing > 0) {
                        // report initializing state
                        // even when there is at least 1 source initializing
                        newStatus = MPLocationSourceStatus.INITIALISING;
                    } else if (available != 0) {
                        newStatus = MPLocationSourceStatus.AVAILABLE;
                    } else {
                        // Reached only when no source is available and none is initializing, for
                        // example one UNAVAILABLE and one NOT_INITIALIZED source.
                        newStatus = MPLocationSourceStatus.UNAVAILABLE;
                    }
                }
                else {
                    newStatus = MPLocationSourceStatus.NOT_INITIALIZED;
                }

                // The field is the only thing written here; nothing is notified when it changes.
                if (newStatus == locationSourceStatus) {
                    return;
                }
                locationSourceStatus = newStatus;
              }
        };
    }

    /**
     * Removes every entry whose value equals the location, whatever geometry it was stored with,
     * so it works even after the position has changed. The matches are collected in a full scan
     * first and deleted afterwards, each delete producing a new tree, so the cost grows with the
     * size of the whole tree.
     */
    private static RTree<MPLocation, Geometry> removeFromIndex(RTree<MPLocation, Geometry> tree, MPLocation location) {
        final List<Entry<MPLocation, Geometry>> stale = new ArrayList<>();
        // The entries are walked while the matches are collected, before any delete starts.
        tree.entries().forEach(entry -> {
            if (entry.value().equals(location)) {
                stale.add(entry);
            }
        });
        for (Entry<MPLocation, Geometry> entry : stale) {
            tree = tree.delete(entry);
        }
        return tree;
    }

    /**
     * Sets the starting status and builds the single MILocationSource that the native service
     * pulls locations and status from.
     */
    private void createLocationSourceAdapter() {
        // The status starts at NOT_INITIALIZED until recomputeStatus computes a combined value.
        locationSourceStatus = MPLocationSourceStatus.NOT_INITIALIZED;
        locationSourceAdapter = new MILocationSource() {
            @Override
            public ArrayList<MILocation> getLocations() {
                if (!QuadaRix.isReady()) {
                    // Before QuadaRix is ready the service gets an empty list with a preset
                    // capacity.
                    return new ArrayList<>(512);
                }

                // A first pass adds up the source sizes to presize the result; when the total is 0
                // the capacity falls back to 512.
                int locationsCount = 0;

                for (MPLocationSource quadaRixLocationSource :
                        Collections.unmodifiableList(locationSources) ) {
                    // getLocations is called again in the second pass, and that second list is the
                    // one indexed and converted.
                    locationsCount += quadaRixLocationSource.getLocations().size();
                }
                final ArrayList<MILocation> milocations = new ArrayList<>(locationsCount > 0 ? locationsCount : 512);

                for (MPLocationSource locationSrc : Collections.unmodifiableList(locationSources)) {
                   final List<MPLocation> locationList = locationSrc.getLocations();

                    // Indexing here gives ranks to locations the service reads directly, even if
                    // no update callback has been handled for them yet.
                    indexLocations(locationList, locationSrc);

                    for (MPLocation l : locationList) {
                        MILocation ml = l.toMILocation(LocationManager.this);
                        milocations.add(ml);
                    }
                }
                return milocations;

            }

            @Override
            public MILocationSourceStatus status() {
                // Each status maps to its native counterpart, and anything unmatched reports
                // UNAVAILABLE.
                switch (locationSourceStatus) {

                    case AVAILABLE:
                        return MILocationSourceStatus.AVAILABLE;
                    case INITIALISING:
                        return MILocationSourceStatus.INITIALISING;
                    case NOT_INITIALIZED:
                        return MILocationSourceStatus.NOT_INITIALIZED;
                    case UNAVAILABLE:
                    default:
                        return MILocationSourceStatus.UNAVAILABLE;
                }
            }

            @Override
            public void addLocationsObserver(MILocationsObserver observer) {
                if (observer != null) {
                    // Remove then add keeps one registration per observer and moves it to the end
                    // of the notify order.
                    locationsObservers.remove(observer);
                    locationsObservers.add(observer);
                }
            }

            @Override
            public void removeLocationsObserver(MILocationsObserver observer) {
                if (observer != null) {
                    locationsObservers.remove(observer);
                }
            }

            @Override
            public int sourceId() {
                // The adapter always reports source id 0.
                return 0;
            }
        };
    }



    /**
     * For each location it puts the object into locationsById; when the id was absent it assigns
     * the next global rank and sets the priority to the sending source's id. A location whose id
     * was already present replaces the stored object but gets no new rank. It then maps the
     * location's rank to its id and records its external id.
     */
    void indexLocations(List<MPLocation> locations, MPLocationSource locationSrc) {
        final int sourceId = locationSrc.getSourceId();
        final int n = locations.size();
        for (int i = 0; i < n; ++i) {
            MPLocation loc = locations.get(i);
            // check if we know this location
            if (locationsById.put(loc.getLocationId(), loc) == null) {
                // if not then give it a unique rank
                final int rank;
                // The counter lives on FormatUtils and is shared by every instance, so the lock is
                // on that class. Ranks start at 1; after Integer.MAX_VALUE the counter resets to 0
                // and the next rank is 1 again.
                synchronized (FormatUtils.class) {
                    if (FormatUtils.sequence == Integer.MAX_VALUE) {
                        FormatUtils.sequence = 0;
                    }
                    rank = ++FormatUtils.sequence;
                }
                // Rank and priority are set only the first time an id is seen.
                loc.setRank(rank);
                loc.setPriority(sourceId);
            }
            // Done for known locations too, so a replaced object still maps its rank back to its
            // id.
            sourceIdToLocationId.put(loc.getRank(), loc.getLocationId());

            final String externalId = loc.getExternalId();
            if(externalId != null ){
                ArrayList<String> externalIdMappedLocationIds;
                if (externalIdToLocationIds.containsKey(externalId)) {
                    externalIdMappedLocationIds = externalIdToLocationIds.get(externalId);
                    // A location indexed again (its other parameters may have changed) is listed once
                    if (!externalIdMappedLocationIds.contains(loc.getLocationId())) {
                        externalIdMappedLocationIds.add(loc.getLocationId());
                    }

                } else {
                    // The first location seen with an external id creates its list.
                    externalIdMappedLocationIds = new ArrayList<>();
                    externalIdMappedLocationIds.add(loc.getLocationId());
                    externalIdToLocationIds.put(externalId, externalIdMappedLocationIds);
                }
            }

        }
    }

    /**
     * Setup poiTypeNames sparse array from a list of MPPOIType.
     */
    final void setPoiTypes(List<MPPOIType> poiTypeList) {
        // Cleared first, so no index from an earlier list survives a shorter new one.
        this.poiTypeNames.clear();
        for (int i = 0; i < poiTypeList.size(); i++) {
            MPPOIType type = poiTypeList.get(i);
            // The stored index is the position in the given list. Lookups compare lowercased
            // names.
            poiTypeNames.put(i, type.getName());
        }
    }

    /**
     * Get the combined status of the location sources.
     *
     * @return The combined MPLocationSourceStatus.
     */
    MPLocationSourceStatus getStatus() {
        // The value reflects the last recomputeStatus run on the location thread and may lag
        // behind the sources.
        return locationSourceStatus;
    }

    /**
     * Get the list of loaded location sources.
     *
     * @return Unmodifiable list of loaded location sources.
     */
    final List<MPLocationSource> getLocationSources() {
        // A read-only view that reflects later changes to the list.
        return Collections.unmodifiableList(locationSources);
    }

    final boolean hasLocationSources() {
        return !this.locationSources.isEmpty();
    }

    /**
     * Collect the locations of all location sources into a reused list.
     *
     * @return List of cached MPLocation.
     */
    final synchronized List<MPLocation> getCachedLocations() {
        // The same list object is cleared and refilled on every call, so a list returned earlier
        // changes under its holder on the next call. The lock only orders calls to this method.
        locationsCache.clear();
        for (MPLocationSource mpLocationSource : locationSources) {
            locationsCache.addAll(mpLocationSource.getLocations());
        }
        return locationsCache;
    }


    /**
     * Terminate and discard resources for this instance.
     */
    final void terminate() {
        // Set first so that callbacks and queued work arriving from now on stop early.
        disposed.set(true);

        if (locationSources != null) {
            for (MPLocationSource locationSrc : locationSources) {
                locationSrc.terminate();
                // The live source is terminated when a QuadaRix source is found, and again
                // below if it is still set, so it ends up terminated and cleared either way.
                if (locationSrc instanceof MPQuadaRixLocationSource) {
                    if (liveLocationSource != null) {
                        liveLocationSource.terminate();
                        liveLocationSource = null;
                    }
                }
            }

            // After this the field is null, which recomputeStatus treats as NOT_INITIALIZED.
            locationSources.clear();
            locationSources = null;
        }

        if (liveLocationSource != null) {
            liveLocationSource.terminate();
            liveLocationSource = null;
        }
    }

    /**
     * Find the poiTypeIndex corresponding to the provided typeName.
     *
     * @param typeName - Name of the poiType to find index for. (Lowercased before comparing)
     * @return - The index or -1
     */
    final int getPoiTypeIndex(String typeName) {
        // A null name always returns -1.
        if (typeName == null) {
            return -1;
        }

        // Locale.ROOT keeps the lowercasing independent of the device locale, so the match is the
        // same on every device.
        final String name = typeName.toLowerCase(Locale.ROOT);
        final int n = poiTypeNames.size();
        // setPoiTypes uses keys 0 to size minus 1, so key i exists for each i; for example types
        // Cafe and Toilet with query TOILET match "toilet" and return 1.
        for (int i = 0; i < n; i++) {
            final String type = poiTypeNames.get(i);
            if (type != null && type.toLowerCase(Locale.ROOT).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * iterates active location sources and reset the cached geometry of all locations
     */
    final void refreshLocations(String buildingId) {

        // Every location of every active source gets its geometry reset.
        for (MPLocationSource source :locationSources){
            List<MPLocation> locations = source.getLocations();
                    for (MPLocation location:locations){
                        location.resetGeometry();
                    }

        }


    }

    /**
     * Get the live location source for this instance.
     *
     * @return The live location source.
     */
    final MPLocationSource getLiveLocationSource() {
        // The live source holds the context through a weak reference and is created on first
        // request.
        if (liveLocationSource == null) {
            liveLocationSource = new MPQuadaRixLocationSource(new WeakReference<>(QuadaRix.getContext()));
        }
        return liveLocationSource;
    }

    /**
     * Get the Location belonging to a locationId
     *
     * @param locationId locationId of the Location to get.
     * @return MPLocation.
     */
    final MPLocation getLocationById(String locationId) {
        // A null or empty id returns null without touching the map.
        if (TextUtils.isEmpty(locationId)) {
            return null;
        }

        return locationsById.get(locationId);
    }

    final void updateGroups(
            final List<MPVenue> venues,
            final List<MPBuilding> buildings,
            final List<MPCategory> categories) {

        // The check runs first, so it throws even on a disposed instance.
        Check.checkInitialized();
        if (disposed.get()) {
            return;
        }

        final int nVenues = venues.size();
        final int nBuildings = buildings.size();
        final int nCategories = categories.size();

        // When the maps are null they are sized for venues, buildings and categories, and for
        // venues and buildings only in the second map.
        if (groupIdToAdministrativeId == null) {
            groupIdToAdministrativeId = new SparseArray<>(nVenues + nBuildings + nCategories);
            groupIdToAdministrativeIdAll = new SparseArray<>(nVenues + nBuildings);
        } else {
            groupIdToAdministrativeId.clear();
            groupIdToAdministrativeIdAll.clear();
        }

        if (groups == null) {
            groups = new ArrayList<>(nVenues + nBuildings + nCategories);
        } else {
            groups.clear();
        }

        String defaultLanguage = QuadaRix.getDefaultLanguage();
        // The current language is the language of every name property below; a null language
        // aborts the rebuild with an exception.
        String col = LanguageManager.getInstance().getLanguage();
        if (col == null) {
            throw new QuadaRixException("Current language is null, when it shouldn't be! Please report this issue to MapsPeople");
        }

        // One counter runs across venues, buildings and categories, so group ids follow on from
        // each other; with 2 venues, 3 buildings and 1 category, the venues get 0 and 1, the
        // buildings 2 to 4 and the category 5.
        int index = 0;

        //// VENUES
        for (MPVenue venue : venues) {
            String id = venue.getAdministrativeId();
            if (id == null) {
                throw new QuadaRixException("Venue name is null, when it shouldn't be! Please report this issue to MapsPeople");
            }

            groupIdToAdministrativeId.put(index, id);
            groupIdToAdministrativeIdAll.put(index, id);
            // The group id is written back onto the venue object as the counter advances.
            venue.groupId = index++;

            final String[] aliases = venue.getVenueInfo().getAliases();
            final ArrayList<String> aliasesAsList;
            if (aliases != null) {
                int noAlias = aliases.length;
                aliasesAsList = new ArrayList<>(noAlias);
                // The loop runs from the last alias down, so aliases a, b, c are stored as c, b,
                // a; a null alias aborts with an exception.
                while (--noAlias >= 0) {
                    if (aliases[noAlias] == null) {
                        throw new QuadaRixException("Venue alias is null, when it shouldn't be! Please report this issue to MapsPeople");
                    }
                    aliasesAsList.add(aliases[noAlias]);
                }
            }
            else {
                aliasesAsList = new ArrayList<>(0);
            }

            final ArrayList<MITextProperty> props = new ArrayList<>(1);
            // The name property carries the administrative id, not a display name.
            props.add(new MITextProperty(col, "name", id));

            EnumSet<MILocationStatus> status = EnumSet.of(MILocationStatus.ACTIVE);
            final MIGroup locGroup = new MIGroup(venue.groupId, aliasesAsList, props, status);
            groups.add(locGroup);
        }

        // Returning here leaves groups and the maps partly rebuilt and does not update the
        // service.
        if (disposed.get()) {
            return;
        }

        //// BUILDINGS
        for (MPBuilding building : buildings) {
            final String[] aliases = building.getAliases();

            final ArrayList<String> aliasesAsList;
            if (aliases != null) {
                int noAlias = aliases.length;
                aliasesAsList = new ArrayList<>(noAlias);
                while (--noAlias >= 0) {
                    if (aliases[noAlias] == null) {
                        throw new QuadaRixException("Building alias is null, when it shouldn't be! Please report this issue to MapsPeople");
                    }
                    aliasesAsList.add(aliases[noAlias]);
                }
            }
            else {
                aliasesAsList = new ArrayList<>(0);
            }

            final String id = building.getAdministrativeId();
            if (id == null) {
                throw new QuadaRixException("Building admin id is null, when it shouldn't be! Please report this issue to MapsPeople");
            }
            groupIdToAdministrativeId.put(index, id);
            groupIdToAdministrativeIdAll.put(index, id);
            building.groupId = index++;

            final ArrayList<MITextProperty> props = new ArrayList<>();
            props.add(new MITextProperty(col, "name", id));
            EnumSet<MILocationStatus> status = EnumSet.of(MILocationStatus.ACTIVE);
            MIGroup locGroup = new MIGroup(building.groupId, aliasesAsList, props, status);
            groups.add(locGroup);
        }

        if (disposed.get()) {
            return;
        }

        //// CATEGORIES
        for (final MPCategory category : categories) {
            // The category key goes into the group map, while the category value becomes the name
            // property.
            final String key = category.getKey();

            final String categoryName = category.getValue();
            final String id = categoryName;
            if (id == null) {
                throw new QuadaRixException("Category value is null, when it shouldn't be! Please report this issue to MapsPeople");
            }
            // Categories are left out of groupIdToAdministrativeIdAll.
            groupIdToAdministrativeId.put(index, key);

            category.groupId = index++;
            final ArrayList<MITextProperty> props = new ArrayList<>();
            props.add(new MITextProperty(col, "name", id));

            EnumSet<MILocationStatus> status = EnumSet.of(MILocationStatus.ACTIVE);
            // Categories never carry aliases.
            MIGroup locGroup = new MIGroup(category.groupId, new ArrayList<>(0), props, status);
            groups.add(locGroup);
        }
        if (disposed.get()) {
            return;
        }

        // The service receives the whole list only after all three stages finish without disposal.
        locationService.setGroups(groups);
    }

    /**
     * Get an index of the groupAdministrativeId
     *
     * @param searchGroupID as a string.
     * @return the groups index of groupAdministrativeId, return -1 if nothing were found.
     */
    final int getGroupIndex(String searchGroupID) {
        if (searchGroupID == null) {
            return -1;
        }

        // Matching ignores case. The scan runs from the highest index down, so when two groups
        // share an id the later one wins.
        String lowered = searchGroupID.toLowerCase(Locale.ROOT);

        int index = groupIdToAdministrativeId.size();
        while (--index >= 0) {
            // Keys were inserted as 0, 1, 2 with no gaps, so the position used by valueAt equals
            // the group id; in the example above, a building id at key 3 returns 3.
            final String id = groupIdToAdministrativeId.valueAt(index);
            if ( id != null && id.equalsIgnoreCase(lowered)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Set the locationSources for this instance and add the given observer to the location sources.
     *
     * @param newLocationSource - Collection of locationSources to use.
     * @param observer          - {@link MPLocationsObserver} to be attached to each locationSource.
     */
    final void setLocationSources(List<MPLocationSource> newLocationSource,
                                  MPLocationsObserver observer, OnResultReadyListener resultListener) {
        // The observer passed in and the internal observer are detached from old sources. Both
        // are re-attached to the new sources in the loop below.
        if (!locationSources.isEmpty()) {
            // Both observers are removed from every old source before the list is cleared, so old
            // sources stop feeding this instance.
            for (MPLocationSource oldSource : locationSources) {
                oldSource.removeLocationsObserver(observer);
                oldSource.removeLocationsObserver(locationsObserver);
            }
            locationSources.clear();
        }

        // A source passed more than once is added only once.
        if (newLocationSource != null && newLocationSource.size() > 0) {
            for (MPLocationSource source : newLocationSource) {
                if (!locationSources.contains(source)) {
                    locationSources.add(source);
                }
            }
        } else {
            // Add the live location source as a temporary data source.
            MPLocationSource liveLocationSource = getLiveLocationSource();
            // Remove then add leaves exactly one entry for the live source.
            locationSources.remove(liveLocationSource);
            locationSources.add(liveLocationSource);
        }

        // Removing before adding keeps each observer registered once per source, even when a
        // source is reused.
        for (MPLocationSource s : locationSources) {
            s.removeLocationsObserver(observer);
            s.addLocationsObserver(observer);
            s.removeLocationsObserver(locationsObserver);
            s.addLocationsObserver(locationsObserver);
        }

        // Only the adapter is registered; the service reaches every real source through it.
        locationService.registerLocationSources(
                new ArrayList<>(Collections.singletonList(locationSourceAdapter)));

        // The load runs without forcing, so a listener is answered from the current status.
        loadLiveLocations(false, resultListener);
    }

    /**
     * Finds the live source among the active sources and answers the listener from its status. It
     * either requests locations again, answers at once, or installs a one-shot status listener.
     * With no active sources it does nothing and never calls the listener.
     */
    final void loadLiveLocations(boolean forceUpdate, OnResultReadyListener resultListener) {
        if (!locationSources.isEmpty()) {

            MPQuadaRixLocationSource liveLocationSource = null;

            // Check if the location source array contains the live location source.
            for (MPLocationSource _ls : locationSources) {
                // If several live sources are present, the last one in the list is used.
                if (_ls instanceof MPQuadaRixLocationSource) {
                    liveLocationSource = (MPQuadaRixLocationSource) _ls;
                }
            }

            boolean requestLater = false;

            // Without forceUpdate no reload is requested. The listener is then called once the
            // QuadaRix source, if any, reports its status, or right away when there is none.
            if (forceUpdate && liveLocationSource != null) {
                // With forceUpdate, only an AVAILABLE source reloads now; the listener is then
                // given to requestLocations.
                switch (liveLocationSource.getStatus()) {
                    case AVAILABLE:
                        // Update the live location source.
                        // Add a listener to completion of the update
                        liveLocationSource.requestLocations(resultListener);
                        break;
                    case INITIALISING:
                        requestLater = true;
                        break;
                    case NOT_INITIALIZED:
                        requestLater = true;
                        break;
                    case UNAVAILABLE:
                        // An UNAVAILABLE source reports a network error at once and also waits for
                        // a later status.
                        MIError error = new MIError(MIErrorEnum.DATALOADER_LOCATIONS_NETWORK_ERROR);
                        resultListener.onResultReady(error);
                        requestLater = true;
                        break;
                }
            } else if (liveLocationSource != null) {
                // Without forceUpdate, AVAILABLE answers success at once, and any state other than
                // UNAVAILABLE waits for a status change.
                switch (liveLocationSource.getStatus()) {
                    case AVAILABLE:
                        resultListener.onResultReady(null);
                        break;
                    case UNAVAILABLE:
                        resultListener.onResultReady(new MIError(MIErrorEnum.DATALOADER_LOCATIONS_NETWORK_ERROR));
                        requestLater = true;
                        break;
                    default:
                        requestLater = true;
                        break;
                }
            }

            // Kept so that a missing live source can be detected below.
            final MPQuadaRixLocationSource conditionCheckInternalListener = liveLocationSource;

            if (requestLater) {
                MPQuadaRixLocationSource finalLiveLocationSource = liveLocationSource;
                // This is a one-shot listener: it is cleared after the first AVAILABLE or
                // UNAVAILABLE status. The locations are indexed on the location thread, where
                // updates are indexed too, before the listener is told they are ready.
                liveLocationSource.setInternalOnStatusChangeListener(((status, locationSource) -> {
                    // Only AVAILABLE and UNAVAILABLE end the wait; other statuses leave the
                    // listener installed.
                    if (status == MPLocationSourceStatus.AVAILABLE) {
                        TaskExecutor.postLocation(() -> {
                            indexLocations(finalLiveLocationSource.getLocations(), finalLiveLocationSource);
                            resultListener.onResultReady(null);
                        });
                        // Cleared at once, while the indexing and the success call are still
                        // queued on the location thread.
                        finalLiveLocationSource.setInternalOnStatusChangeListener(null);
                    } else if (status == MPLocationSourceStatus.UNAVAILABLE) {
                        MIError error = new MIError(MIErrorEnum.DATALOADER_LOCATIONS_NETWORK_ERROR);
                        resultListener.onResultReady(error);
                        finalLiveLocationSource.setInternalOnStatusChangeListener(null);
                    }
                }));
            }

            // Starts the first load of a QuadaRix source that has not loaded yet.
            if (liveLocationSource != null) {
                liveLocationSource.getLocations();
            }

            // In case we haven't found a network location source
            if (conditionCheckInternalListener == null) {
                // With no live source, success is reported at once.
                resultListener.onResultReady(null);
            }

        }
    }

    /**
     * Synchronously get locations.
     *
     * @param query  - Search parameters.
     * @param filter - Categories, external ids, etc to include or exclude
     * @return The matching locations known to this instance.
     */
    final List<MPLocation> queryLocations(MPQuery query, MPFilter filter) {
        // The native service answers with ranks; each is turned into a location through the rank
        // map and then the id map.
        Check.checkInitialized();
        final HashMap<String, MPLocation> l2 = locationsById;
        final SparseArray<String> s2 = sourceIdToLocationId;

        // query.miQuery and filter.miFilter are passed as they are, so a null query or filter is
        // not replaced here.
        final ArrayList<Integer> mis = locationService.getLocations(query.miQuery, filter.miFilter);

        final ArrayList<MPLocation> locations = new ArrayList<>(mis.size());
        for (Integer sid : mis) {
            final MPLocation l;
            final String s = s2.get(sid);
            // A rank with no mapped id is skipped; an id whose location is missing is logged and
            // skipped.
            if (s != null) {
                l = l2.get(s);
                if (l != null) {
                    locations.add(l);
                } else {
                    MPDebugLog.LogE("d2", "SHOULDN'T REFER TO LOCATION ID "+s+" THAT ARE NOT IN STORE");
                }
            }
        }
        return locations;
    }

    /**
     * Output order follows the given external ids; an id listed twice yields its locations twice,
     * and ids that are not mapped add nothing.
     */
    final List<MPLocation> getLocationsByExternalIds(List<String> externalIds) {
        final ArrayList<MPLocation> locations = new ArrayList<>();
        for (final String externalId: externalIds) {
            if (externalIdToLocationIds.containsKey(externalId)) {
                final List<String> foundLocationsIds = externalIdToLocationIds.get(externalId);
                if (foundLocationsIds != null) {
                    for (final String locationId: foundLocationsIds) {
                        // Resolving through getLocationById skips any id that is no longer stored.
                        final MPLocation found = getLocationById(locationId);
                        if (found != null) {
                            locations.add(found);
                        }
                    }
                }
            }
        }
        return locations;
    }

    /**
     * AYNC Search.
     * <p>
     * Runs one query per filter.
     * @param filters Search parameters.
     * @param listener Callback.
     */
    final void getLocationsForFilters(final List<MPFilter> filters,
                                    final OnFilteredLocationsReadyListener listener) {
        // The calling thread is recorded now so the result can be posted back to a matching thread
        // later.
        final boolean uiReceipient = TaskExecutor.isUiThread();
        TaskExecutor.postLocation(() -> deliverFilteredLocations(listener, filters, uiReceipient));
    }

    private void deliverFilteredLocations(OnFilteredLocationsReadyListener listener,
                                          List<MPFilter> filters,
                                          boolean uiReceipient) {
        if (listener != null) {
            ArrayList<List<MPLocation>> filtered = new ArrayList<>();

            // One default query is shared by every filter.
            MPQuery query = new MPQuery.Builder().build();

            for (MPFilter filter: filters) {
                // Checked before each filter; on disposal the listener is never called.
                if (disposed.get()) {
                    return;
                }

                filtered.add(queryLocations(query, filter));
            }

            // Results go to the UI thread when the request came from it, and to the main executor
            // otherwise.
            if (uiReceipient) {
                TaskExecutor.postUi(() -> listener.onLocationsReady(filtered, null));
            } else {
                TaskExecutor.postMain(() -> listener.onLocationsReady(filtered, null));
            }
        }
    }

    /**
     * Async Search.
     *
     * @param query    - Search parameters.
     * @param filter   - Categories, external ids, etc to include or exclude
     * @param listener - Callback.
     */
    final void getLocationsAsync(final MPQuery query,
                                 final MPFilter filter,
                                 final OnLocationsReadyListener listener) {

        final boolean uiReceipient = TaskExecutor.isUiThread();

        final MPQuery q;
        if (query == null) {
            // A null query or filter is replaced by a default one before posting.
            q = new MPQuery();
        } else {
            q = query;
        }

        final MPFilter f;
        if (filter == null) {
            f = new MPFilter();
        } else {
            f = filter;
        }

        TaskExecutor.postLocation(() -> {
            deliverLocations(listener, q, f, uiReceipient);
        });
    }

    private void deliverLocations(OnLocationsReadyListener listener, MPQuery query,
                                  MPFilter filter, boolean uiReceipient) {
        if (listener != null) {
            // The query runs before the disposal check, so a result computed after terminate is
            // dropped without calling the listener.
            List<MPLocation> locations = queryLocations(query, filter);
            if (disposed.get()) {
                return;
            }

            if (uiReceipient) {
                TaskExecutor.postUi(() -> listener.onLocationsReady(locations, null));
            } else {
                TaskExecutor.postMain(() -> listener.onLocationsReady(locations, null));
            }
        }
    }

    final void clearCaches() {
        // The spatial index, its position map and the external-id map are left as they are.
        locationsById.clear();
        sourceIdToLocationId.clear();
        groupIdToAdministrativeId.clear();
        groupIdToAdministrativeIdAll.clear();
        locationsCache.clear();

        // Each source clears its own cache as well.
        for (MPLocationSource source: locationSources) {
            source.clearCache();
        }
    }

    /**
     * Returns the locations whose indexed geometry intersects the rectangle.
     */
    List<MPLocation> searchLocations(Rectangle rectangle) {

        List<MPLocation> locationsFound = new ArrayList<>(100);

        //Searching with a distance of 0 for intersecting geometries, every other geometry is treated as out of range.
        //Building the list of found locations
        locationIndex.search( rectangle,0.1,
                (geometry, searchRectangle) -> {
                    // With a maximum distance of 0.1, distance 0 passes and Double.MAX_VALUE is
                    // rejected, so only geometries that intersect the rectangle come back.
                    if(geometry.intersects(searchRectangle)){
                        return 0.0;
                    } else {
                        return Double.MAX_VALUE;
                    }
                }).forEach(entry -> locationsFound.add(entry.value()));

        return locationsFound;
    }

    List<MPLocation> getLocationsInExtend(MPMapExtend mapExtend, int floorIndex, boolean isBuilding){
     // The rectangle is built from the extent's southwest and northeast corners in
     // longitude-then-latitude order, matching how locations were indexed.
     List<MPLocation> locationsFound = searchLocations(Geometries.rectangleGeographic(mapExtend.toLatLngBounds().getSouthWest().getLng(),
             mapExtend.toLatLngBounds().getSouthWest().getLat(),
             mapExtend.toLatLngBounds().getNorthEast().getLng(),
             mapExtend.toLatLngBounds().getNorthEast().getLat()));

     ArrayList<MPLocation> locationsInCorrectFloor = new ArrayList<>(locationsFound.size());
     for (MPLocation location: locationsFound) {
         // A location passes when its floor matches; when isBuilding is true, locations without a
         // building name also pass on any floor.
         if (location.getFloorIndex() == floorIndex || (isBuilding && !location.hasBuildingName()))
             locationsInCorrectFloor.add(location);
     }

     return locationsInCorrectFloor;
    }
}
