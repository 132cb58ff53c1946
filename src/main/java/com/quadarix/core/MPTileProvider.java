package com.quadarix.core;

import com.quadarix.core.models.MPTile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides map tiles.
 * <p></p>
 * Tiles are read from the device's storage when present. Otherwise they are fetched remotely and stored
 * on the device for offline reading.
 */
public class MPTileProvider {

    private String tilesUrlTemplate;

    private String dataSetId;

    private String mapStyle;

    private int floorIndex;

    private int tileSize;

    private boolean flatTilesLayout;

    private MPUriTemplate uriTemplate;

    private int tileSetVersion;

    /**
     * Sentinel that getTile compares by identity to mean no local tile was read. getTile never
     * returns it; it returns a tile or null instead.
     */
    public static final MPTile NO_TILE = new MPTile();

    /**
     * Creates a tile provider and removes cached tiles of other tile set versions in the background.
     *
     * @param dataSetId       Identifier for the target data set.
     * @param tileUrlTemplate Url template representing a single tile.
     * @param mapStyle        Current map style.
     * @param floorIndex      Current floor index.
     * @param tileSize        Tile size setting.
     * @param isFlatLayout    Flat or nested files layout folder structure.
     */
    MPTileProvider(String dataSetId, String tileUrlTemplate, String mapStyle, int floorIndex, int tileSize, boolean isFlatLayout) {
        this.tilesUrlTemplate = tileUrlTemplate;
        this.dataSetId = dataSetId;
        this.mapStyle = mapStyle;
        this.floorIndex = floorIndex;
        this.tileSize = tileSize;
        this.flatTilesLayout = isFlatLayout;

        // The version is parsed once, here. Every file name, lookup and cleanup below uses it, so
        // a template with no version makes all of them use -1.
        uriTemplate = new MPUriTemplate(tileUrlTemplate);
        tileSetVersion = parseTileSetVersion(tileUrlTemplate);

        // Cleanup runs off the calling thread, so the constructor returns before old tiles are
        // removed.
        TaskExecutor.execute(() -> deleteOutdatedTiles(dataSetId, tileSetVersion));
    }

    public MPTileProvider() {
    }

    public int getFloorIndex() {
        return floorIndex;
    }

    public String getLocalTilesPath() {
        return FileStore.getFilesDirectory(dataSetId + File.separator + MPUrlResourceGroupType.TYPE_TILES.getFolder()).getPath();
    }

    public String getMapStyle() {
        return mapStyle;
    }

    /**
     * Gets the tile at the given position. A locally stored tile is preferred; otherwise the tile is fetched
     * remotely when online.
     *
     * @return The tile, or null if none could be loaded.
     */
    public MPTile getTile(int x, int y, int zoom) {
        String tileFileName = tileFileName(x, y, zoom, tileSetVersion);
        String tilesDirectoryPath = tilesDirectory();

        MPTile tile = NO_TILE;
        // A file that exists but fails to read, or reads as empty, falls through to the remote
        // fetch like a missing file.
        if (FileStore.fileExists(tileFileName, tilesDirectoryPath)) {
            byte[] data = null;
            try (InputStream is = FileStore.openStream(tileFileName, tilesDirectoryPath)) {
                if (is != null) {
                    // The buffer is sized from available() and filled by a single read. A read of
                    // zero or fewer bytes counts as no data.
                    data = new byte[is.available()];
                    if (is.read(data) <= 0)
                        data = null;
                }
            } catch (IOException e) {
                MPDebugLog.LogE("k0", "getFileAsByteArray() file not loaded: " + e.getMessage());
                data = null;
            }

            if (data != null && data.length > 0) {
                // Width and height both come from the same tile size setting, so tiles are always
                // square.
                tile = new MPTile(TileSizes.tileSize(tileSize), TileSizes.tileSize(tileSize), data);
            }
        }

        if (tile != NO_TILE) {
            MPDebugLog.LogI("MPTileProvider", "Returning local tile: x:" + x + "y: " + y + " z:" + zoom);
            return tile;
        }

        // Being offline with no local tile gives null, the same result as a failed or empty remote
        // fetch.
        return (QuadaRix.isOnline()) ? fetchRemoteTile(x, y, zoom, tileSetVersion) : null;
    }

    public int getTileSetVersion() {
        return tileSetVersion;
    }

    public String getTilesUrlTemplate() {
        return tilesUrlTemplate;
    }

    public boolean hasOfflineTiles() {
        boolean hasTiles = false;
        if (MPDataSetCacheManager.getInstance().getDataSetByID(dataSetId) != null &&
                MPDataSetCacheManager.getInstance().getDataSetByID(dataSetId).hasTileUrls()) {
            File tileDir = FileStore.getFilesDirectory(dataSetId + File.separator + MPUrlResourceGroupType.TYPE_TILES.getFolder());
            // Only the first tile file the directory lists is checked; style subfolders carry no
            // version. The tiles count as offline-ready when that file carries the current version.
            String[] tileNames = tileDir.list((dir, name) -> name.endsWith(".png"));
            if (tileNames != null && tileNames.length > 0 && parseVersionFromFileName(tileNames[0]) == tileSetVersion) {
                hasTiles = true;
            }
        }
        return hasTiles;
    }

    private MPTile fetchRemoteTile(int x, int y, int zoom, int tileVersion) {
        byte[] data;
        HashMap<String,String> params = new HashMap<>(5);

        // The zero-based tile size setting 1 selects the "_X2" style, e.g. style "base" becomes
        // "base_X2".
        String style = IndexHelper.toZeroBased(tileSize) == 1 ? mapStyle + "_X2" : mapStyle;

        // These keys must match the {style}, {x}, {y}, {z} and {floor} placeholders. A placeholder
        // with no key stays in the URL as written.
        params.put("style", style);
        params.put("x", Integer.toString(x));
        params.put("y", Integer.toString(y));
        params.put("z", Integer.toString(zoom));
        params.put("floor", Integer.toString(floorIndex));

        String url = uriTemplate.generate(params);

        MPTile tile = null;

        String tileFileName = tileFileName(x, y, zoom, tileVersion);
        String tilesDirectoryPath = tilesDirectory();

        final ApiRequest apiRequest = new ApiRequest.RequestBuilder(url).build();
        data = UrlClient.fetchBytes(apiRequest, 4096);

        // Responses of 334 bytes or less are treated as empty tiles
        if (data != null && data.length > 334) {
            tile = new MPTile(TileSizes.tileSize(tileSize), TileSizes.tileSize(tileSize), data);
            byte[] ref = data;
            // Only tiles above the size threshold are stored, so empty tiles are fetched again on
            // every request. The write is posted for IO, and the tile is returned from memory.
            TaskExecutor.postIo(() -> FileStore.writeBytes(tileFileName, tilesDirectoryPath, ref));

        } else {
            MPDebugLog.LogI("MPTileProvider", "Returning remote empty tile: x:" + x + "y: " + y + " z:" + zoom + "Tile data: " + (data != null ? data.length : 0));
        }

        return tile;
    }

    /**
     * Example: version 3, floor 1, zoom 18, x 5, y 9 gives "v3_l1_z18_x5_y9.png". The leading "v"
     * and digits are what parseVersionFromFileName reads back.
     */
    String tileFileName(int x, int y, int zoom, int tileVersion) {
        return "v" + tileVersion + "_l" + floorIndex + "_z" + zoom + "_x" + x + "_y" + y + ".png";
    }

    /**
     * Flat layout is "<dataSetId>/tiles". Otherwise there is one subfolder per style, with '/'
     * replaced by '_' so "a/b" becomes the single folder "a_b".
     */
    String tilesDirectory() {
        String path = dataSetId + File.separator + MPUrlResourceGroupType.TYPE_TILES.getFolder();
        if (flatTilesLayout)
            return path;

        return path + File.separator + mapStyle.replace('/', '_');
    }

    private void deleteOutdatedTiles(String dataSetId, int tileVersion) {
        File tilesFolder = FileStore.getFilesDirectory(dataSetId + File.separator + MPUrlResourceGroupType.TYPE_TILES.getFolder());
        if (!tilesFolder.isDirectory()) {
            MPDebugLog.LogE("MPTileProvider", "Tiles folder not found!");
            return;
        }

        // Only direct children of the tiles folder are listed, and only those whose names contain
        // "l" plus the floor index.
        File[] files = tilesFolder.listFiles(file -> file.getName().contains("l" + floorIndex) && file.getName().endsWith(".png"));
        if (files == null) {
            return;
        }

        for (File f : files) {
            int version = parseVersionFromFileName(f.getName());
            // Files with no readable version and files of the current version are kept. A failed
            // delete is skipped silently.
            if (version == -1 || version == tileVersion)
                continue;

            String deletedFileName = f.getName();
            if (f.delete()) {
                MPDebugLog.LogI("MPTileProvider", "Cached tile was deleted: " + deletedFileName);
            }
        }
    }

    /**
     * Reads the digits after the first "v" that is followed by a digit, e.g.
     * "v12_l0_z18_x1_y2.png" gives 12. Gives -1 when there is none.
     */
    private int parseVersionFromFileName(String fileName) {
        String regex = "v([0-9])+";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group().replace("v", ""));
        }
        return -1;
    }

    /**
     * Takes the first path segment made only of digits, e.g. a template containing "/7/" gives 7.
     * Gives -1 when no such segment exists.
     */
    private int parseTileSetVersion(String tileUrl) {
        String regex = "/([0-9])+/";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(tileUrl);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group().replace("/", ""));
        }
        MPDebugLog.LogE("MPTileProvider", "No tile set version found! Tiles may not load correctly.");
        return -1;
    }
}
