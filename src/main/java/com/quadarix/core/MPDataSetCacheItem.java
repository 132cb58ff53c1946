/*
 * Holds the saved sync state of one DataSet (id, timestamp, status, estimated size, scope and
 * resource URL collection) and turns that collection into per-file download requests filtered by
 * scope. Scope changes go through applyScope, which deletes files only when the scope narrows. The
 * sync size is computed live from the collection once one is set, and falls back to the stored
 * value otherwise. Cache size is measured from the files on disk by walking the cache directory
 * recursively. setUrlResourceCollection must run before createDownloadRequests.
 */
package com.quadarix.core;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MPDataSetCacheItem {

    @SerializedName("id")
    private final String itemId;
    @SerializedName("cachedTimestamp")
    private long cachedTimestamp;

    @SerializedName("syncSize")
    private long syncSize;

    @SerializedName("status")
    private int status;

    @SerializedName("fileCache")
    private final CacheKeys fileCache;
    @SerializedName("scope")
    private MPDataSetCacheScope scope;
    @SerializedName("urlResourceCollection")
    private UrlResourceCollection urlResourceCollection;

    /**
     * Status starts at 0. The timestamp and syncSize stay 0 and the URL collection stays null
     * until a sync sets them.
     */
    MPDataSetCacheItem(String id, CacheKeys fileCache, MPDataSetCacheScope scope) {
        this.status = 0;
        this.itemId = id;
        this.fileCache = fileCache;
        this.scope = scope;
    }

    /**
     * Requires urlResourceCollection to be set, since it is used without a null check. Each URL of
     * an in-scope group becomes one request, cached under the group's folder and named by
     * CacheKeys.toFileName of the URL.
     */
    List<ApiRequest> createDownloadRequests() {
        List<ApiRequest> requests = new ArrayList<>();
        for (UrlResourceGroup group : this.urlResourceCollection.getGroups()) {
            if (this.scope.typeIsIncluded(group.getType())) {
                String filesDir;
                String groupCacheDirectory = group.getType().getFolder();
                // A group type with no folder stores its files directly in the DataSet directory.
                if (groupCacheDirectory != null) {
                    StringBuilder dirPathBuilder = new StringBuilder();
                    dirPathBuilder.append(fileCache.getDirectory());
                    dirPathBuilder.append(File.separator);
                    dirPathBuilder.append(groupCacheDirectory);
                    filesDir = dirPathBuilder.toString();
                } else {
                    filesDir = fileCache.getDirectory();
                }
                for (String url : group.getUrls()) {
                    String filename = CacheKeys.toFileName(url);
                    ApiRequest apiRequest = new ApiRequest.RequestBuilder(url)
                            .setCacheFile(filename, filesDir)
                            .build();
                    requests.add(apiRequest);
                }
            }
        }
        return requests;
    }

    void applyScope(MPDataSetCacheScope newScope) {
        // Ordinals follow declaration order BASIC, DETAILED, FULL. Going from FULL to BASIC (2 to
        // 0) deletes files, while going from BASIC to FULL (0 to 2) only updates the field.
        if (newScope.ordinal() < scope.ordinal()) {
            removeScopeFiles(newScope);
        }
        scope = newScope;
    }

    @Deprecated(since = "4.1.0")
    public long getCacheSize(Context context) {
        return getCacheSize();
    }

    public String getId() {
        return this.itemId;
    }

    public long getSyncSize() {
        //  UrlResourceCollection is null if getSyncSize is called before Download is complete
        if(this.urlResourceCollection != null) {
            // Only groups in the current scope are counted, so the same collection can give a
            // smaller size under BASIC than under FULL.
            int syncSize = 0;
            for (UrlResourceGroup group : this.urlResourceCollection.getGroups()) {
                if (this.scope.typeIsIncluded(group.getType())) {
                    syncSize += group.getEstimatedSize();
                }
            }
            return syncSize;
        }

        // With no collection this is the stored value. That is 0 for a new item, or else the total
        // over all groups saved by setUrlResourceCollection, which is not filtered by scope.
        return this.syncSize;
    }

    public long getTimestamp() {
        return cachedTimestamp;
    }

    /**
     * Returns 0 when there is no file cache. If the path is a plain file, its own length is
     * counted; if it is a directory, every file beneath it is summed through measureSize.
     */
    public long getCacheSize() {
        long cacheSize = 0;
        if ( fileCache != null ) {
            File dir = FileStore.getFilesDirectory( fileCache.getDirectory() );
            if (dir.isDirectory()) {
                for (File file : dir.listFiles()) {
                    if (file.isFile()) {
                        cacheSize += file.length();
                    } else {
                        cacheSize += measureSize(file);
                    }
                }
            } else {
                if (dir.isFile()) {
                    cacheSize += dir.length();
                }
            }
        }
        return cacheSize;
    }

    /**
     * Same walk as getCacheSize, applied recursively to each subdirectory.
     */
    private long measureSize(File dir) {
        long cacheSize = 0;
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    cacheSize += file.length();
                } else {
                    cacheSize += measureSize(file);
                }
            }
        } else {
            if (dir.isFile()) {
                cacheSize += dir.length();
            }
        }
        return cacheSize;
    }


    void setTimestamp(long timestamp) {
        this.cachedTimestamp = timestamp;
    }

    void setStatus(int status) {
        this.status = status;
    }

    void setUrlResourceCollection(UrlResourceCollection collection) {
        this.urlResourceCollection = collection;
        // Records the total over all groups, whatever the current scope.
        this.syncSize = collection.getTotalSize();
    }

    /**
     * Delete any downloaded files depending on the new scope. In BASIC scope, the external images and the tiles are
     * wiped from local storage; in DETAILED scope, only the tiles are.
     *
     * @param newScope is the the new `MPDataSetCacheScope` that was set for the current DataSet cache.
     */
    void removeScopeFiles(MPDataSetCacheScope newScope) {
        // The paths below are built from the item id and resolved by FileStore.
        String cacheDir = getId();

        switch (newScope) {
            case FULL:
                // keep everything
                break;
            case DETAILED:
                // only tiles
                FileStore.deleteDirectory(Strings.newStringBuilder(cacheDir).append(File.separator).append(MPUrlResourceGroupType.TYPE_TILES.getFolder()).toString());
                break;
            case BASIC:
                // external images
                UrlResourceGroup extImages = urlResourceCollection != null ? urlResourceCollection.getGroup(MPUrlResourceGroupType.TYPE_EXT_IMAGES) : null;
                String imagesDirName = MPUrlResourceGroupType.TYPE_IMAGES.getFolder();
                if ( extImages != null ) {
                    for ( String url : extImages.getUrls() ) {
                        // build cache_file_path using DS id and img url and delete only that file
                        String filename = CacheKeys.toFileName(url);
                        String imagePath = Strings.newStringBuilder( cacheDir ).append( File.separator ).append( imagesDirName ).append( File.separator ).append( filename ).toString();
                        FileStore.deleteFileAtRoot( imagePath );
                    }
                }// tiles
                FileStore.deleteDirectory(Strings.newStringBuilder(cacheDir).append(File.separator).append(MPUrlResourceGroupType.TYPE_TILES.getFolder()).toString());

                break;
        }
    }
}
