package com.quadarix.core;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A DataSet cache holds all the offline data from a DataSet.
 * A cache is uniquely identified by a combination of DataSet/Solution id.
 * <p>
 *     {@link UrlResourceCollection} is a private object containing the URLs of all the necessary resources.
 * </p>
 *
 */
public class MPDataSetCache
{
    @SerializedName("urlResourceCollection")
    private UrlResourceCollection urlResourceCollection;

    /**
     * Not serialized under a name and not set from JSON, so after a reload it starts false until a
     * sync task finishes again.
     */
    private boolean collectionMissing;

    @SerializedName("fileCache")
    private final CacheKeys fileCache;
    @SerializedName("solutionId")
    private final String solutionId; // same as dataSetId

    @SerializedName("scope")
    private MPDataSetCacheScope scope;
    /**
     * The JSON key is plural but holds a single item; renaming either side breaks reading the
     * stored "datasets" file.
     */
    @SerializedName("cacheItems")
    private final MPDataSetCacheItem cacheItem;

    /**
     * Extends all the necessary data needed for tasks and `UrlResourceCollection` of a DataSet in the object.
     *
     * @param dataSetId is the id of the DataSet.
     * @param fileCache `CacheKeys` is used to store data relevant to this DataSet.
     * @param scope     `MPDataSetCacheScope` decides whether or not data should be stored.
     */
    MPDataSetCache(String dataSetId, CacheKeys fileCache, MPDataSetCacheScope scope) {
        this.collectionMissing = false;
        this.fileCache = fileCache;
        this.solutionId = dataSetId;
        this.scope = scope;
        // The item gets the same id, CacheKeys and scope as this cache, so both must be kept in
        // step; setScope updates both.
        this.cacheItem = new MPDataSetCacheItem(dataSetId, fileCache, scope);
    }

    /**
     * Create a new {@link FileDownloadTask} in order to download the {@link UrlResourceCollection} associated with this DataSet.
     *
     * @return a newly instantiated `FileDownloadTask` which has to be run separately to download the `UrlResourceCollection`.
     */
    FileDownloadTask createSyncTask() {
        // The sync resources URL also gives the file name, so one DataSet always reads and writes
        // the same collection file.
        String url = SyncUrls.getSyncResourcesUrl(solutionId, null);
        String filename = CacheKeys.toFileName(url);
        String filesDir = fileCache.getDirectory();
        FileDownloadTask job = new FileDownloadTask(url, filename, filesDir);
        // The collection is only parsed and stored once the task reports a state; callers that add
        // their own listener still see this one run.
        job.addStatusListener(taskState -> {
            onCollectionLoaded(filename, filesDir, taskState);
        });
        return job;
    }

    /**
     * @return A `UrlResourceCollection` object with the set of all URLs that can be downloaded and cached for this DataSet instance.
     */
    UrlResourceCollection getUrlResourceCollection()
    {
        return this.urlResourceCollection;
    }

    /**
     * Retrieve the URLs for the downloadable Tiles resources in a format that can be used to get tile images from the device file system cache.
     *
     * @return a `List` of String where each string is a local path to a tile image stored on the device.
     * An empty list is returned if no tiles are available either because they have not been downloaded or they do not belong to the current scope.
     */
    List<String> getTileUrls() {
        List<String> tileUrls = new ArrayList<>(1);
        // Tiles are listed only when the scope includes them, so a BASIC or DETAILED cache returns
        // an empty list even if tile URLs exist.
        if ( this.urlResourceCollection != null && hasTileUrls()) {
            UrlResourceGroup group = urlResourceCollection.getGroup(MPUrlResourceGroupType.TYPE_TILES);
            if ( group != null )
            {
                // Tile files live in a subfolder of the cache directory named by the tiles group
                // type, matching where download requests save them.
                String groupPath = fileCache.getDirectory() + File.separator + group.getType().getFolder();

                for ( String url : group.getUrls() )
                {
                    String filename = CacheKeys.toFileName(url);
                    tileUrls.add(Strings.newStringBuilder(groupPath).append(File.separator).append(filename).toString());
                }
            }
        }
        return tileUrls;
    }

    /**
     * Determines if this DataSet instance has any tiles available for display in its current scope.
     *
     * @return true if the instance `MPDataSetCacheScope` includes possibly available tiles meaning that some may have been downloaded previously.
     * False will be returned if `UrlResourceCollection` is null, there are no tiles or if tiles were not downloaded for this instance.
     */
    boolean hasTileUrls() {
        if(urlResourceCollection == null) {
            return false;
        }

        // Scope is checked first because tiles from a wider earlier scope may already be deleted
        // by removeScopeFiles.
        boolean hasTilesInScope = scope.hasTiles();
        UrlResourceGroup tiles = urlResourceCollection.getGroup(MPUrlResourceGroupType.TYPE_TILES);

        if(hasTilesInScope && tiles != null) {
            return !tiles.getUrls().isEmpty();
        }

        return false;
    }

    /**
     * Flag set in case that the remote resources object was missing or otherwise incorrect.
     */
    boolean hasCollectionError() {
        return this.collectionMissing;
    }

    public MPDataSetCacheItem getCacheItem() {
        return this.cacheItem;
    }

    /**
     * @return The DataSet id. This is the same as {@link #getSolutionId()}
     */
    public String getDataSetId()
    {
        return solutionId;
    }

    public CacheKeys getFileCache() {
        return this.fileCache;
    }

    /**
     * @return The current {@link MPDataSetCacheScope} of this cache
     */
    public MPDataSetCacheScope getScope()
    {
        return scope;
    }

    /**
     * @return The Solution id. This is the same as {@link #getDataSetId()}
     */
    public String getSolutionId()
    {
        return solutionId;
    }

    @Deprecated( since = "4.1.0" )
    public void setScope(Context context, MPDataSetCacheScope scope )
    {
        setScope( scope );
    }

    /**
     * Update the scope of available data in this {@link MPDataSetCache} object.
     * The changes are saved in the local datasets file.
     * <p>
     *     There are 3 possible enums (BASIC < DETAILED < FULL):
     *     <ul>
     *         <li>BASIC: JSON data and images</li>
     *         <li>DETAILED: BASIC + external images</li>
     *         <li>FULL: DETAILED + tiles</li>
     *     </ul>
     * </p>
     * When the scope is narrowed, the files outside the new scope are deleted.
     *
     * @param scope the new scope
     */
    public void setScope( MPDataSetCacheScope scope )
    {
        this.scope = scope;
        this.cacheItem.applyScope( scope );

        // The whole managed list is rewritten, not just this cache, so every DataSet's current
        // state is saved together.
        FileStore.writeObject("datasets", null, MPDataSetCacheManager.getInstance().getManagedDataSets());
    }

    private void onCollectionLoaded(String filename, String filesDir, TaskState taskState) {
        if (taskState == TaskState.FINISHED) {
            // Failure states leave the previous collection and error flag untouched; only FINISHED
            // reads the file.
            this.urlResourceCollection = FileStore.readObject(filename, filesDir, UrlResourceCollection.class);
            if (urlResourceCollection == null) {
                MPDebugLog.LogE("MPDataSetCache", "UrlResourceCollection is null");
                // synchronizeDataSet checks this flag after its task and starts the sync again
                // while it stays true.
                this.collectionMissing = true;
            } else {
                this.collectionMissing = false;

                // inject the data set's own JSON URLs into the JSON url collection
                String dsId = this.solutionId;
                // The JSON URLs are built from this DataSet id and the solution id, which is the
                // API key currently loaded and may differ from the DataSet id.
                String solutionId = QuadaRix.getAPIKey();
                // A single-entry list, so the loop below adds exactly twelve URLs.
                List<String> solutionIds = Collections.singletonList(solutionId);

                List<String> customUrls = new ArrayList<>();
                for( String sId : solutionIds )
                {
                    customUrls.add(SyncUrls.getSolutionUrl(dsId, sId));
                    customUrls.add(SyncUrls.getAppConfigUrl(dsId, sId));
                    customUrls.add(SyncUrls.getVenuesUrl(dsId, sId));
                    customUrls.add(SyncUrls.getBuildingsUrl(dsId, sId));
                    customUrls.add(SyncUrls.getLocationsUrl(dsId, sId));
                    customUrls.add(SyncUrls.getCategoriesUrl(dsId, sId, null));
                    customUrls.add(SyncUrls.getDisplayRulesUrl(dsId, sId));
                    customUrls.add(SyncUrls.getGeometryUrl("extrusion", dsId));
                    customUrls.add(SyncUrls.getGeometryUrl("wall", dsId));
                    customUrls.add(SyncUrls.getGeometryUrl("floorplan", dsId));
                    customUrls.add(SyncUrls.getRouteElementsUrl(dsId));
                    customUrls.add(SyncUrls.getGraphUrl(dsId, sId));
                }
                UrlResourceGroup jsonGroup = urlResourceCollection.getGroup( MPUrlResourceGroupType.TYPE_JSON );
                // With no JSON group in the downloaded collection the extra URLs are dropped and
                // not downloaded.
                if ( jsonGroup != null )
                {
                    jsonGroup.addUrls( customUrls );
                }
                // Also resets the item's syncSize to the collection's total size before the list
                // is saved.
                cacheItem.setUrlResourceCollection(this.urlResourceCollection);
                FileStore.writeObject("datasets", null, MPDataSetCacheManager.getInstance().getManagedDataSets());
            }
        }
    }

}
