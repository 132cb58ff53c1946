/*
 * Unpacks downloaded tile zip archives into a tiles folder under the cache root on a background
 * task, then prefixes the PNG tiles with a version read from a tile URL. Each archive is read
 * entry by entry into memory, each entry's path is checked to resolve inside the tiles folder, and
 * the bytes are written. After each archive the source file is deleted and a latch counts down.
 * Listeners see EXECUTING, then FINISHED or FAILED depending on the collected errors; with no
 * archives listed only FAILED follows and the done callback is not called.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class TileUnpackTask extends TileTask {

    /**
     * Supplies the cache root, the archive paths and the URL groups read during unpacking and
     * renaming.
     */
    private final MPDataSetCache cache;

    TileUnpackTask(MPDataSetCache cache) {
        this.cache = cache;
    }

    private void unpackTiles(StartCallback startCallback, DoneCallback doneCallback) {

        notifyListeners(TaskState.EXECUTING);
        if (startCallback != null) {
            startCallback.onStart();
        }

        CacheKeys fileCache = cache.getFileCache();

        // Tiles folder path: the cache root, a separator, then "tiles".
        final String tilesPath = PathJoiner.join(new StringBuilder().append(fileCache.getRootPath()), File.separator, "tiles");

        final List<String> tilesZip = cache.getTileUrls();
        if (!tilesZip.isEmpty()) {
            // Archives are processed one after another on this thread, and each calls its listener
            // exactly once, from the success path or the catch, so the count has reached zero by
            // the end of the loop.
            final CountDownLatch unpackLatch = new CountDownLatch(tilesZip.size());
            // Only touched on this thread; any entry here turns the final state into FAILED.
            final List<MIError> errors = new ArrayList<>();

            for (String tileZipPath : tilesZip) {

                // Deletes the archive whether or not it unpacked, records any error, and counts
                // down.
                OnResultReadyListener listener = error -> {
                    FileStore.deleteFileAtRoot(tileZipPath);
                    if (error!=null) {
                        errors.add(error);
                    }
                    unpackLatch.countDown();
                };

                InputStream inputStream = FileStore.openStream(tileZipPath, null);
                // A null stream is only logged; execution continues into the try below, whose
                // catch turns any exception into error 2001.
                if(inputStream == null) {
                    MPDebugLog.LogW("k0", "FileUtils." + "unpackZip() Zip input is null: " + tileZipPath);
                }

                try(ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
                    ZipEntry zipEntry;

                    while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                        // Directories and entries recorded with size zero are skipped; a size of
                        // -1 means the size is unknown.
                        if (zipEntry.getSize() != 0 && !zipEntry.isDirectory()) {
                            // A known size counts down to zero; an unknown size stays negative,
                            // and full buffers are read until the entry ends.
                            long remaining = zipEntry.getSize();

                            ByteArrayOutputStream entryData = new ByteArrayOutputStream();
                            byte[] buffer = new byte[8192];
                            while (remaining != 0) {
                                int read = zipInputStream.read(buffer, 0, remaining < 0 ? buffer.length : (int) Math.min(buffer.length, remaining));
                                // End of data is normal for an unknown size, but for a known size
                                // it means the entry is shorter than declared.
                                if (read < 0) {
                                    if (remaining < 0) {
                                        break;
                                    }
                                    throw new EOFException("Unexpected end of zip entry: " + zipEntry.getName());
                                }
                                entryData.write(buffer, 0, read);
                                // Only known sizes are decremented, so an unknown size can leave
                                // the loop only through the break above.
                                if (remaining > 0) {
                                    remaining -= read;
                                }
                            }
                            byte[] bytes = entryData.toByteArray();

                            String name = zipEntry.getName();

                            File destinationDir = new File(tilesPath, name);

                            String destDirPath = destinationDir.getCanonicalPath();

                            // The canonical destination must lie below the canonical tiles folder
                            // plus a separator; a name such as "../x.png" resolves outside and
                            // fails the whole archive.
                            if (!destDirPath.startsWith(new File(tilesPath).getCanonicalPath() + File.separator)) {
                                throw new IllegalStateException("Error when validating zipped file: File outside directory");
                            }

                            File resultFile = FileStore.writeBytes(name, tilesPath, bytes);
                            if (resultFile != null) {
                                resultFile.setLastModified(zipEntry.getTime() / 1000);
                            }
                        }
                    }
                    MPDebugLog.LogI("k0", "Finished unpacking zip file: " + tileZipPath);
                    listener.onResultReady(null);
                } catch (Exception e) {
                    // Any exception stops the current archive, skipping its remaining entries, and
                    // records error 2001; later archives are still processed.
                    MPDebugLog.LogE("k0", Strings.newStringBuilder("Exception while unpacking zip: ").append(e.getMessage()).toString());
                    listener.onResultReady(new MIError(2001));
                }
            }

            try {
                // An interrupt is printed and otherwise ignored, and the task carries on.
                unpackLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Renaming runs even when some archives failed.
            renameTiles(cache);

            if (errors.isEmpty()) {
                notifyListeners(TaskState.FINISHED);
            } else {
                notifyListeners(TaskState.FAILED);
            }

            if (doneCallback != null) {
                doneCallback.onFinished();
            }
        } else {
            notifyListeners(TaskState.FAILED);
        }
    }

    /**
     * Returns at once; unpacking and all callbacks run through TaskExecutor.
     */
    void start(StartCallback startCallback, DoneCallback doneCallback) {
        TaskExecutor.execute(() -> unpackTiles(startCallback, doneCallback));
    }

    /**
     * Takes the first URL of the last non-empty tiles group as the source of the version.
     */
    private void renameTiles(MPDataSetCache dataSet) {

        String sampleUrl = null;

        for (UrlResourceGroup group : dataSet.getUrlResourceCollection().getGroups()) {
            if (group.getType().equals(MPUrlResourceGroupType.TYPE_TILES)) {
                if (group.getUrls().size()>0) {
                    sampleUrl = group.getUrls().get(0);
                }
            }
        }

        if (sampleUrl != null) {
            int version = -1;
            // Finds the first run of digits enclosed in slashes, such as "/12/", and parses it
            // once the slashes are stripped; with no match or a version of zero, nothing is
            // renamed.
            Pattern pattern = Pattern.compile("/([0-9])+/");
            Matcher matcher = pattern.matcher(sampleUrl);
            if (matcher.find()) {
                version = Integer.parseInt(matcher.group().replace("/",""));
            }

            if (version > 0) {
                File basePath = FileStore.getFilesDirectory(PathJoiner.join(new StringBuilder().append(dataSet.getSolutionId()), File.separator, "tiles"));
                if (basePath.isDirectory()) {
                    File[] tileFiles = basePath.listFiles(pathname -> (pathname.getName().endsWith(".png")));
                    if (tileFiles == null) return;
                    for (File tileFile : tileFiles) {
                        // Each .png file directly in the solution's tiles directory gains a
                        // prefix, so a.png becomes v12_a.png for version 12.
                        String newFile = "v" + version + "_" + tileFile.getName();
                        tileFile.renameTo(new File(tileFile.getParent(), newFile));
                    }
                }
            }
        }
    }
}
