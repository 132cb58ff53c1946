package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * MPDataSetCacheManager  is in charge of managing caching of multiple DataSets. Developers can interact with DataSet Caching
 * through DataSet status changes, caching size and modify its scope and delete it.
 *
 */
public class MPDataSetCacheManager {

    /**
     * Static, so the map outlives the instance and is shared across all code using the manager.
     */
    private final static HashMap<String, MPDataSetCache> dataSetCaches = new HashMap<>();
    private final List<MPDataSetCacheSyncListener> syncListeners;
    private final List<MPDataSetCacheListener> listeners;
    /**
     * How often in a row a sync is started again while its collection stays missing.
     */
    static final int MAX_SYNC_RETRIES = 3;
    private final Map<MPDataSetCache, Integer> syncRetries = new ConcurrentHashMap<>();
    private static MPDataSetCacheManager instance;
    /**
     * Set only by initialize; getInstance refuses to work before FileStore directories exist.
     */
    private static boolean initialized = false;

    private MPDataSetCacheManager() {
        syncListeners = new ArrayList<>();
        listeners = new ArrayList<>();

        // Runs on first getInstance, restoring saved DataSets into the map; a later entry with the
        // same id replaces an earlier one.
        loadCachedDataSets();
    }

    private void loadCachedDataSets()
    {
        List<MPDataSetCache> mcsyncList = readCacheList();
        if (mcsyncList == null) {
            return;
        }

        for( MPDataSetCache dsObj : mcsyncList)
        {
            dataSetCaches.put(dsObj.getDataSetId(), dsObj);
        }
    }

    /**
     * Get the SingleTon instance for this MPDataSetCacheManager
     * @return The MPDataSetCacheManager singleton instance
     */
    public static MPDataSetCacheManager getInstance() {
        // Throws instead of returning null so callers cannot use the cache before storage is set
        // up.
        if (!initialized) throw new IllegalStateException("MPDataSetCacheManager must be initialized before calling getInstance()");

        if (instance == null) {
            // loads the stored data sets
            instance = new MPDataSetCacheManager();
        }
        return instance;
    }

    /**
     * Initializes the {@link MPDataSetCacheManager} by configuring its FileStore directories
     * @param context Takes Activity context needed to set up access to the filesystem.
     * Use of getApplicationContext is recommended for this context argument.
     */
    public static void initialize(Context context) {
        FileStore.initDirectories(context);
        initialized = true;
    }

    /**
     * Checks the initialization state of the MPDataSetCacheManager class
     * @return true if {@link #initialize(Context)} has been called
     */
    public static boolean isInitialized() { return initialized; }

    /**
     * Creates a new DataSet with a {@link MPDataSetCacheScope} and adds it to the DataSets Map
     * @param dataSetId the key to the current object.
     * @param scope CachingScope to be set for the dataset. Used to figure out which data should be stored.
     * @return the newly created {@link MPDataSetCache}, or the existing one if it already exists.
     */
    public MPDataSetCache addDataSetWithCachingScope(String dataSetId, MPDataSetCacheScope scope) {
        HashMap<String, MPDataSetCache> dataSetsMap = dataSetCaches;
        MPDataSetCache dsCache = dataSetsMap.get(dataSetId);
        // An existing cache is returned unchanged, even if the requested scope differs.
        if (dsCache != null) return dsCache;

        LogEntry entry = LogEntry.create(LogDomain.DATASET_MANAGER, Event.DATASET_ADDED)
                .addParameter("sync_scope", scopeName(scope));

        LogManager.getInstance().logEntry(entry);

        CacheKeys fileCache = new CacheKeys(dataSetId);
        dsCache = new MPDataSetCache(dataSetId, fileCache, scope);
        // Added only in memory; the "datasets" file is written later by setScope, a sync or a
        // loaded collection.
        dataSetsMap.put(dataSetId, dsCache);

        for (MPDataSetCacheListener listener : listeners) {
            // Status 0 is sent for an added DataSet, 1 in removeDataSetCache for a removed one.
            listener.onDataSetStatusChanged(dsCache, 0);
        }
        return dsCache;
    }

    /**
     * Adds a listener to the {@link MPDataSetCacheListener}
     * The {@link MPDataSetCacheListener} extends listener on {@link MPDataSetCache}
     *
     */
    public void addMPDataSetCacheListener(MPDataSetCacheListener listener) {
        // Duplicates are ignored so each listener is called once per change.
        if (listeners.contains(listener)) return;
        listeners.add(listener);
    }

    /**
     * Adds a listener to the {@link MPDataSetCacheSyncListener}
     * The {@link MPDataSetCacheSyncListener} extends listener on {@link MPDataSetCache}
     *
     */
    public void addMPDataSetCacheSyncListener(MPDataSetCacheSyncListener listener) {
        if (syncListeners.contains(listener)) return;
        syncListeners.add(listener);
    }

    /**
     * Gets the DataSet per DataSet id.
     *
     * @param dataSetId is the id of the DataSet to look for in the Map.
     * @return `MPDataSetCache` if DataSet is found in Map, else returns "null".
     */
    public MPDataSetCache getDataSetByID(String dataSetId)
    {
        return dataSetCaches.get(dataSetId);
    }

    /**
     * Gets all the DataSets that are being managed by this manager.
     */
    public List<MPDataSetCache> getManagedDataSets()
    {
        List<MPDataSetCache> list = new ArrayList<>();
        // Order follows the HashMap, so it is not stable or insertion-ordered.
        for (Map.Entry<String, MPDataSetCache> dse : dataSetCaches.entrySet())
        {
            list.add( dse.getValue() );
        }
        return( list );
    }

    /**
     * Used to calculate the sync size of multiple DataSets and their image assets.
     *
     * @param dataSetCaches (The DataSet caches to get the sync sizes for.)
     * @param listener      (The {@link MPDataSetCacheManagerSizeListener} that gets called with updates.)
     */
    public void getSyncSizesForDataSetCaches(List<MPDataSetCache> dataSetCaches, MPDataSetCacheManagerSizeListener listener) {
        listener.onGettingSyncSizesWillStart();
        List<FileDownloadTask> tasks = new ArrayList<>();
        for (MPDataSetCache mpDataSetCache : dataSetCaches) {
            FileDownloadTask task = mpDataSetCache.createSyncTask();
            // Added after createSyncTask's own listener, so the collection is parsed before the
            // size callbacks read it.
            task.addStatusListener(taskState -> onSizeTaskDone(listener, mpDataSetCache, taskState));
            tasks.add(task);
        }
        final AtomicInteger remaining = new AtomicInteger(tasks.size());
        for(FileDownloadTask task : tasks) {
            // Each task counts down, so onGettingSyncSizesDone fires once, after the last task is done.
            task.execute(null, ()-> {
                if (remaining.decrementAndGet() == 0) {
                    listener.onGettingSyncSizesDone();
                }
            });
        }
    }

    /**
     * Removes this {@link MPDataSetCache} from storage, and notifies listeners that a cache item was removed.
     * @param dataSetCache the {@link MPDataSetCache} to be removed
     *
     */
    public void removeDataSetCache(MPDataSetCache dataSetCache)
    {
        // Removed from memory first, then from the file read back from disk, so unsaved in-memory
        // changes of others are not written here.
        dataSetCaches.remove(dataSetCache.getDataSetId());

        LogEntry entry = LogEntry.create(LogDomain.DATASET_MANAGER, Event.DATASET_REMOVED)
                .addParameter("sync_scope", scopeName(dataSetCache.getScope()));

        LogManager.getInstance().logEntry(entry);


        List<MPDataSetCache> list = readCacheList();
        MPDataSetCache objToRemove = null;
        if (list != null) {
            synchronized (this) {
                for (MPDataSetCache mpDataSetCache : list) {
                    if (mpDataSetCache.getDataSetId().equals(dataSetCache.getDataSetId())) {
                        objToRemove = mpDataSetCache;
                    }
                }

                if (objToRemove != null) {
                    list.remove(objToRemove);
                }
            }
            // The file is rewritten only if it could be read; with no file there is nothing to
            // update.
            FileStore.writeObject("datasets", null, list);
        }

        //Remove all file references for this item
        FileStore.deleteDirectory(dataSetCache.getDataSetId());

        for (MPDataSetCacheListener listener : listeners) {
            listener.onDataSetStatusChanged(dataSetCache, 1);
        }
    }

    /**
     * Remove all added listeners from this manager's listener lists
     */
    public void removeListeners() {
        listeners.clear();
        syncListeners.clear();
    }

    /**
     * Remove a {@link MPDataSetCacheListener} from this manager's listener list
     */
    public void removeMPDataSetCacheListener(MPDataSetCacheListener listener) {
        listeners.remove(listener);
    }

    /**
     * Remove a {@link MPDataSetCacheSyncListener} from this manager's listener list
     */
    public void removeMPDataSetCacheSyncListener(MPDataSetCacheSyncListener listener) {
        syncListeners.remove(listener);
    }

    /**
     * Start the synchronization of multiple DataSets cache in the DataSets list.
     *
     * @param caches are DataSets provided to sync their info for offline use
     */
    public void synchronizeDataSets( final List<MPDataSetCache> caches ) {
        for( MPDataSetCache mpDataSetCache : caches )
        {
            synchronizeDataSet( mpDataSetCache );
        }
    }

    /**
     * Start the synchronization of all the DataSets in the MPDataSetCacheManager DataSets Map.
     */
    public void synchronizeDataSets()
    {
        synchronizeDataSets( getManagedDataSets() );
    }


    private void onScopingDone(TaskState taskState, MPDataSetCache item, MPDataSetCacheItem cacheItem)
    {
        // The task also reports FINISHED when the collection could not be loaded; that is a
        // failure too, as there is nothing to download. On failure no sync status is sent, so
        // listeners stay on status 1.
        boolean success = taskState == TaskState.FINISHED && !item.hasCollectionError();

        if( success == false )
        {
            MPDebugLog.LogE( "MPDataSetCacheManager", "Scoping task failed with status: " + taskState.toString() );
            return;
        }

        MPDebugLog.LogI( "MPDataSetCacheManager", "Scoping task done" );

        LogEntry entry = LogEntry.create(LogDomain.DATASET_MANAGER, Event.DATASET_SYNCHRONIZED)
                .addParameter("sync_scope", scopeName(item.getScope()));

        LogManager.getInstance().logEntry(entry);

        new BatchDownloadTask( cacheItem ).download( ()-> {
            // Item status 2 is set when the item tasks start, 3 when performSync runs.
            cacheItem.setStatus(2);
        }, ()-> {
            performSync(item, cacheItem);
        });
    }

    private void synchronizeDataSet(MPDataSetCache cache)
    {
        if (QuadaRix.isOnline()) {
            if ( UrlClient.getGateway() == null ) {
                // Without a gateway, the solution is resolved first and then this DataSet is
                // synced, if a gateway was set.
                UrlClient.resolveSolution( cache.getDataSetId(), result -> {
                    if (UrlClient.getGateway() != null) {
                        synchronizeDataSet(cache);
                    }
                } );

                return;
            }

            // Sync status codes: 1 started, 2 finished, 3 not allowed.
            notifySyncStatus(cache, 1);

            FileDownloadTask scopeTask = cache.createSyncTask();
            MPDataSetCacheItem cacheItem = cache.getCacheItem();
            scopeTask.addStatusListener(taskState -> {
                this.onScopingDone(taskState, cache, cacheItem);
            });
            scopeTask.execute(null, ()-> {
                // Retries up to MAX_SYNC_RETRIES times in a row while the collection stays missing
                // after a run.
                if (cache.hasCollectionError() && syncRetries.merge(cache, 1, Integer::sum) <= MAX_SYNC_RETRIES) {
                    synchronizeDataSet(cache);
                } else {
                    syncRetries.remove(cache);
                }
            });
        } else {
            notifySyncStatus(cache, 3);
        }
    }

    private void performSync(MPDataSetCache item, MPDataSetCacheItem cacheItem) {
        cacheItem.setStatus(3);
        cacheItem.setTimestamp(System.currentTimeMillis());
        FileStore.writeObject("datasets", null, this.getManagedDataSets());
        // Tile syncs report finished only after unpacking; other scopes report it straight away.
        if (item.hasTileUrls() && !item.getTileUrls().isEmpty()) {
            TileUnpackTask tileTask = new TileUnpackTask(item);
            tileTask.addStatusListener( urls -> {
                // Tiles are installed and ready to go once the unpacking has ended
                if (urls != TaskState.EXECUTING) {
                    notifySyncStatus(item, 2);
                }
            } );
            tileTask.start(null, null);
        } else {
            notifySyncStatus(item, 2);
        }

        // Remove the files that are outside the cache's current scope
        cacheItem.removeScopeFiles(item.getScope());
    }

    private static void onSizeTaskDone(MPDataSetCacheManagerSizeListener listener, MPDataSetCache mpDataSetCache, TaskState taskState) {
        switch (taskState) {
            case FINISHED:
                listener.onDataSetCacheSizeReady(mpDataSetCache);
                listener.onDataSetCacheItemSizeReady(mpDataSetCache.getCacheItem());
                break;
        }
    }


    private void notifySyncStatus(MPDataSetCache dataSetCache, int status) {
        for(MPDataSetCacheSyncListener listener : syncListeners) {
            listener.onDataSetSyncStatusChanged(dataSetCache, status);
        }
    }

    /**
     * Returns null when the file is absent, but an empty or partial list after an IOException.
     */
    private List<MPDataSetCache> readCacheList() {
        ArrayList<MPDataSetCache> list = new ArrayList<>();

        String filename = "datasets";
        try (InputStream stream = FileStore.openStream(filename, null)) {
            if (stream == null) {
                // Logged under tag "k0" as it stands.
                MPDebugLog.LogW("k0", "getListFromFile() InputStream is null for file: " + filename);
                return null;
            }
            InputStreamReader streamReader = new InputStreamReader(stream);
            JsonArray jsonArray = JsonParser.parseReader(streamReader).getAsJsonArray();

            // Allocate entire list's worth of capacity to start off with.
            list.ensureCapacity(jsonArray.size());

            for (JsonElement jsonArrayElm : jsonArray) {
                list.add(MPJsonParser.parse(jsonArrayElm, MPDataSetCache.class));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return list;
    }

    private String scopeName(MPDataSetCacheScope scope) {
        String result;
        // The default branch also covers null? No: switching on a null scope throws, so callers
        // must pass a scope.
        switch(scope) {
            case FULL:
                result = "full";
                break;
            case DETAILED:
                result = "detailed";
                break;
            case BASIC:
                result = "basic";
                break;
            default:
                result = "no_scope";
                break;
        }
        return result;
    }

}
