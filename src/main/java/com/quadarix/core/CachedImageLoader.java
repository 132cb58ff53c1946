/*
 * Loads the image for one URL from the memory cache, from a disk cache in the images subfolder of
 * a given cache directory, or from the network, and passes the decoded Bitmap or an MIError to
 * deliver. Setting the callback starts load, which picks the source from connectivity and from
 * which caches already hold the image. A network fetch sends a last-modified value. It decodes a
 * 200 reply and stores it on disk as PNG and in memory, serves a 304 reply from the cache, and
 * retries 5xx replies before falling back to the disk copy. The cache file name comes from the URL
 * key once and is kept in a field that the path methods share.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.quadarix.core.errors.MIError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

/**
 * Data loader for loading images from local cache/file-system and the servers!
 * <p/>
 */
class CachedImageLoader extends CachedLoader
{
    /**
     * The URL given at construction, and the only source of cache names, while load and
     * fetchRemote also take a URL argument for the request itself.
     */
    private String  url;
    /**
     * Root cache directory; every image path built here lies in its "images" subfolder.
     */
    private String  cacheDir2;
    /**
     * Cache file name, set lazily by getFilePath or by load's offline query-stripping step; once
     * set it is reused as is by getFilePath and readCachedData.
     */
    private String  imageFileName;

    /**
     * Passes null for the base class's other two arguments; nothing is loaded until setCallback is
     * called.
     */
    CachedImageLoader(final WeakReference<Context> Mi, final String aUrl, String cacheDir)
    {
        super(Mi, null, null);

        url           = aUrl;
        cacheDir2     = cacheDir;
    }

    @Override
    protected void setCallback(DataCallback callback)
    {
        // Registering a callback starts load for the stored URL at once, so a result can arrive as
        // soon as this is called.
        load(url, callback);
    }

    @Override
    protected Object parseInputStream(InputStream inputStream) throws IOException, JsonIOException, JsonSyntaxException
    {
        String  ending = url;

        if (MPConstants.IMAGE_URL_PATTERN.matcher(ending).matches())
        {
            int sdkVersion = Build.VERSION.SDK_INT;
        }

        // decodeStream returns null rather than throwing when the bytes are not a decodable image.
        return BitmapFactory.decodeStream(inputStream);
    }

    @Override
    protected String getFilePath()
    {
        // The name is computed only when still null, so a name already set by load's offline step
        // is kept.
        if(imageFileName == null)
        {
            imageFileName = CacheKeys.keyFor(url);

            // For example, cacheDir2 "/c" and a key "k" give "/c/images/k" where File.separator is
            // "/".
            String pathToCacheType = cacheDir2 + File.separator + "images";
            return pathToCacheType + File.separator + imageFileName;
        }
        else
        {
            String pathToCacheType = cacheDir2 + File.separator + "images";
            return pathToCacheType + File.separator + imageFileName;
        }
    }

    @Override
    protected boolean cacheExists()
    {
        // Going through getFilePath here also fills imageFileName, which readCachedData relies on.
        String imageFilePath = getFilePath();

        // check the file path on its own first
        if(FileStore.fileExists(imageFilePath, null))
            return true;

        // then check it inside the image cache folder
        return FileStore.fileExists(imageFilePath, PathJoiner.join(new StringBuilder().append(cacheDir2), File.separator, "images"));
    }

    @Override
    protected Object readCachedData()
    {
        String folder = cacheDir2 + File.separator + "images";
        // Rebuilds the getFilePath path from the stored imageFileName, so it expects cacheExists
        // or getFilePath to have run first, as load does.
        InputStream inputStream = openStream(folder + File.separator + imageFileName);

        Bitmap bitmap = null;

        if(inputStream != null)
        {
            try
            {
                bitmap = (Bitmap) parseStream(inputStream);
            }
            catch (IOException | JsonIOException | JsonSyntaxException e)
            {
                return null;
            }

            try
            {
                inputStream.close();

                // A cache file that decoded to null is deleted, so later cacheExists checks stop
                // finding an unreadable entry.
                if(bitmap == null)
                    FileStore.deleteFile(getFilePath(), null);
            }
            catch (IOException | JsonIOException | JsonSyntaxException ignored)
            {
            }
        }
        return bitmap;
    }

    @Override
    protected void load(String aUrl, DataCallback aCallback)
    {
        // A cancelled loader neither checks the caches nor delivers anything.
        if (isCancelled())
            return;

        callback = aCallback;

        // This disk check also sets imageFileName through getFilePath.
        boolean localCacheAvailable  = cacheExists();
        boolean memoryCacheAvailable = getMemoryValue() != null;
        boolean isOnline = NetworkUtil.isOnline(null);

        // URLs with query parameters are cached without the query part when offline
        if(!localCacheAvailable && Pattern.compile("(.*\\?.*=.*)").matcher(aUrl).find())
        {
            if(!NetworkUtil.isOnline(null))
            {
                String cacheKey = CacheKeys.keyFor(url);
                // Cuts the key from its first "?" to the end, so a key "a.png?v=2" becomes
                // "a.png"; the disk check is then repeated under that name.
                imageFileName = cacheKey.replaceAll("(\\?.*)", "").trim();

                localCacheAvailable = cacheExists();
            }
        }

        // When online, the cache is used only if both memory and disk hold the image; otherwise
        // the image is fetched even when a disk copy exists, and a 304 reply sends it back to the
        // cache. When offline, a disk copy is served along with the measured memory flag; without
        // one the callback gets defaultErrorCode.
        if (isOnline)
        {
            if (localCacheAvailable && memoryCacheAvailable)
            {
                loadFromCache(aUrl, true, true);
            }
            else
            {
                fetchRemote(aUrl, memoryCacheAvailable, localCacheAvailable);
            }
        }
        else
        {
            if (localCacheAvailable)
            {
                loadFromCache(aUrl, memoryCacheAvailable, true);
            }
            else
            {
                MPDebugLog.LogE("v", "No offline data available and no connection");
                deliver(null, new MIError(defaultErrorCode));
            }
        }
    }

    @Override
    protected void fetchRemote(String url, boolean memoryCacheAvailable, boolean localCacheAvailable)
    {
        ApiRequest.RequestBuilder requestBuilder = new ApiRequest.RequestBuilder(url);
        // Cached text, when present, is sent as the last-modified value, so the server can answer
        // 304 and case 2 loads from the cache.
        if (readCachedText() != null)
            requestBuilder.setLastModified(readCachedText());

        // The cache key comes from the field this.url, while the request goes to the url
        // parameter.
        requestBuilder.setCacheFile(CacheKeys.keyFor(this.url), PathJoiner.join(new StringBuilder().append(cacheDir2), File.separator, "images"));

        UrlClient.loadStream(requestBuilder.build(), (apiRequest, returnedInputStream, responseCode, responseMessage) ->
        {
            // A loader cancelled while the request was in flight drops the response without
            // delivering.
            if(isCancelled())
                return;

            try
            {
                MIError       error            = null;
                boolean       deliverCallback  = true;
                Bitmap        bitmap           = null;

                switch (IndexHelper.toZeroBased(HttpStatusMapper.categorize(responseCode)))
                {
                    case 1:
                        // 2xx: Success
                        if (responseCode == 200)
                        {
                            if (returnedInputStream != null)
                            {
                                String  ending = this.url;

                                if (MPConstants.IMAGE_URL_PATTERN.matcher(ending).matches())
                                {
                                    int sdkVersion = Build.VERSION.SDK_INT;
                                }

                                // The stream is closed only when it was non-null and decoding
                                // returned; an IOException from close goes to the outer catch.
                                bitmap = BitmapFactory.decodeStream(returnedInputStream);
                                returnedInputStream.close();
                            }
                            else
                            {
                                bitmap = null;
                            }

                            // A cancellation during decoding skips writing to disk and memory.
                            if (bitmap != null && !isCancelled())
                            {
                                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                                // Re-encodes as PNG, which is lossless and ignores the quality
                                // value, so the disk copy is PNG whatever format the server sent.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);

                                FileStore.writeBytes(getFilePath(), null, outStream.toByteArray());

                                putMemoryValue(bitmap);
                                // Reads the value back, so the bitmap delivered below is the one
                                // the memory cache holds.
                                bitmap = (Bitmap) getMemoryValue();
                            }
                        }
                        else
                        {
                            // Any other 2xx code, such as 204, is unhandled and keeps the response
                            // code as the HTTP status.
                            error = new MIError(MIError.HTTP_UNHANDLED_CODE, responseCode);
                        }
                        break;
                    case 2:
                        // 3xx: Redirection
                        if (responseCode == 304)
                        {
                            // Reuses the cache flags measured in load, so the cache read sees the
                            // same availability that led to this fetch.
                            loadFromCache(this.url, memoryCacheAvailable, localCacheAvailable);

                            // Exit so the client is not notified again here; loading from the
                            // cache delivers the result.
                            return;
                        }

                        // Other 3xx codes are not followed and become unhandled errors.
                        error = new MIError(MIError.HTTP_UNHANDLED_CODE, responseCode);
                        break;
                    // For example, a 403 gives INVALID_API_KEY and a 404 gives
                    // HTTP_CLIENT_ERROR_CODE, each with the code as status.
                    case 3:
                        // 4xx: Client Error
                        if (responseCode == 403)
                            error = new MIError(MIError.INVALID_API_KEY, responseCode);
                        else
                            error = new MIError(MIError.HTTP_CLIENT_ERROR_CODE, responseCode);
                        break;

                    // While the base-class retryCount is below 5, the request is repeated after a
                    // pause and this attempt delivers nothing.
                    case 4:
                        // 5xx: Server Error
                        if (retryCount < 5)
                        {
                            // Retry code logic.
                            MPDebugLog.LogW("v", "Received error: " + responseCode + "\t\t retrying...");

                            try
                            {
                                // The 500 ms pause runs on whichever thread invoked this response
                                // callback.
                                Thread.sleep(500);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }

                            fetchRemote(url, memoryCacheAvailable, localCacheAvailable);
                            retryCount++;
                            deliverCallback = false;
                        }
                        else
                        {
                            // Once retries are spent, a disk copy is served instead of an error,
                            // and the return skips the delivery below.
                            if(localCacheAvailable)
                            {
                                MPDebugLog.LogW("v", "Received error: " + responseCode + "\t\t fallback to cached data.");

                                loadFromCache(this.url, memoryCacheAvailable, true);
                                return;
                            }
                            else
                            {
                                MPDebugLog.LogE("v", "Received error: " + responseCode + "\t\t And no cached data found!");
                                error = new MIError(MIError.HTTP_SERVER_ERROR_CODE, responseCode);
                            }
                        }

                        break;
                    // Codes outside the four handled groups are reported as unhandled, with the
                    // raw code as status.
                    default:
                        error = new MIError(MIError.HTTP_UNHANDLED_CODE, responseCode);
                        break;
                }

                // Cleared only on the retry branch; every other path that reaches here delivers
                // the bitmap, which is null on error, and resets retryCount for the next fetch.
                if (deliverCallback)
                {
                    deliver(bitmap, error);
                    retryCount = 0;
                }
            }
            catch (IOException ioexp)
            {
                // An IOException from decoding or closing is only logged; no result is delivered
                // for this response.
                MPDebugLog.LogE("v", ioexp.getMessage());
            }
        });
    }

    @Override
    protected Object parseString(String string) throws IOException, JsonIOException, JsonSyntaxException
    {
        // Images are never read from text, so this hook always returns null.
        return null;
    }

    @Override
    protected void onFileLoaded(String fileName)
    {
        // Nothing to do here; images are written to the cache when they are fetched
    }
}
