/*
 * Collects log entries into LogPackage batches for one session, saves them as JSON files in a logs
 * folder per API key, and posts them to a logPackage endpoint built from that key. init must run
 * first: it starts the session, opens the first package, sets the endpoint and uploads stored
 * packages if any belongs to the current key. logEntry fills the current package and sends it once
 * full, while finishSession writes the remaining packages to disk and uploads every stored file.
 * When the logging config is null or forbids logging, stored files are purged instead.
 */
package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonSyntaxException;
import com.google.json.JsonSanitizer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class LogManager {

    private static LogManager instance;
    /**
     * Holds packages that are closed but not yet confirmed as uploaded or stored; they leave on an
     * upload response or when finishSession stores all of them.
     */
    private final List<LogPackage> pendingPackages;
    private LogConfig loggingConfig;
    private LogPackage currentPackage;
    private SessionInfo sessionData;
    /**
     * Stays empty when the API key is empty, which makes both upload paths return without sending.
     */
    private String endpointUrl = null;

    private LogManager() {
        pendingPackages = new ArrayList<>();
        loggingConfig = new LogConfig();
    }

    static LogManager getInstance() {
        if (instance == null) {
            instance = new LogManager();
        }
        return instance;
    }

    /**
     * The path is relative to the files root: the API key, or an empty string, followed by logs,
     * so each key has its own folder.
     */
    private static String getLogsDirectory() {
        return PathJoiner.join(new StringBuilder().append(QuadaRix.getApiKeyOrEmpty()), File.separator, "logs");
    }

    /**
     * Posts each readable stored file separately. A 200 response deletes only that file, a 403
     * purges every stored file, and any other code keeps the file for a later attempt. Files that
     * fail to parse are skipped, and readObject has already deleted those with bad JSON.
     */
    private void uploadPendingLogs() {
        if (loggingConfig == null || !loggingConfig.isLoggingAllowed()) {
            MPDebugLog.LogI("l1", "Logging is not enabled, purging logs");
            purgeLogs();
            return;
        }

        if (endpointUrl == null || endpointUrl.isEmpty()) return;

        File[] dirs = FileStore.getFilesDirectory(getLogsDirectory()).listFiles();
        if (null == dirs) return;
        for (File logFile : dirs) {
            LogPackage logPackage = FileStore.readObject(logFile.getName(), getLogsDirectory(), LogPackage.class);
            if (logPackage == null) {
                continue;
            }

            ApiRequest.RequestBuilder builder = new ApiRequest.RequestBuilder(endpointUrl);
            builder.setMethod(2);
            builder.setJsonMode(1);
            String json;
            // Serialization holds the package lock, the same one LogPackage.addEntry takes, so no
            // entry is added while the JSON is being built.
            synchronized (logPackage) {
                json = JsonSanitizer.sanitize(MPJsonParser.toJson(logPackage));
            }
            builder.setBody(json);
            UrlClient.loadJson(builder.build(), (req, resultJson, httpCode, responseMessage) -> {
                switch (httpCode) {
                    case 200:
                        FileStore.deleteFile(logFile.getName(), getLogsDirectory());
                        break;
                    case 403:
                        purgeLogs();
                        break;
                }
            });
        }
    }

    void logEntry(LogEntry entry) {
        // Does nothing before init and after finishSession, since both leave no current package.
        if (currentPackage == null) return;

        currentPackage.addEntry(entry);

        // Current batch is full - save it in an internal list and create a new one
        if (currentPackage.isFull()) {
            currentPackage.setPackageEnd();
            pendingPackages.add(currentPackage);
            // The full package is also kept in pendingPackages, so onUploadResponse or
            // finishSession can still store it if the upload fails.
            uploadPackage(currentPackage);

            // The replacement shares the same SessionInfo, so every package of one session carries
            // the same session data.
            currentPackage = new LogPackage(sessionData, QuadaRix.getApiKeyOrEmpty());
        }

    }

    boolean hasActivePackage() {
        return currentPackage != null;
    }

    void finishSession() {
        // The current package is added only when there is one; after an earlier finishSession it
        // is null, and a null would keep the size comparison below from ever clearing the list.
        if (currentPackage != null) {
            currentPackage.getSessionData().endSession();
            pendingPackages.add(currentPackage);
        }

        // Store all the pending log packages on disk
        if (loggingConfig != null && loggingConfig.isLoggingAllowed()) {
            int storedFilesCount = 0;
            for (LogPackage lp : pendingPackages) {
                if (lp == null) continue;

                File file = FileStore.writeObject(lp.getSessionId(), getLogsDirectory(), lp);
                if (file != null && file.exists()) storedFilesCount++;
            }

            // If any write failed, the whole list is kept, including packages already written, and
            // the next finishSession writes them again.
            if (storedFilesCount == pendingPackages.size()) {
                pendingPackages.clear();
            }
        }

        // This runs even when storing was not allowed; in that case it purges the folder instead
        // of uploading.
        uploadPendingLogs();
        // This is cleared last, so entries logged afterwards are dropped until init opens a new
        // package.
        currentPackage = null;
    }

    /**
     * Codes 200, 403, 412 and 451 all end the package's life: it leaves the pending list and every
     * stored file is deleted. Any other code writes it to disk when logging is allowed, and the
     * package leaves the list only once that file exists, so a failed upload that cannot be stored
     * stays pending.
     */
    private void onUploadResponse(LogPackage logPackage, ApiRequest request, String resultJson, int httpCode, String responseMessage) {
        switch (httpCode) {
            case 200: // All OK
            case 403: // Forbidden
            case 412: // Precondition failed
            case 451: // Unavailable for legal reasons
                pendingPackages.remove(logPackage);
                purgeLogs();
                break;
            default:
                if (loggingConfig != null && loggingConfig.isLoggingAllowed()) {
                    File file = FileStore.writeObject(logPackage.getSessionId(), getLogsDirectory(), logPackage);
                    if (file != null && file.exists()) {
                        pendingPackages.remove(logPackage);
                    }
                }
                break;
        }
    }

    void init(Context context) {
        if (context == null) return;

        sessionData = new SessionInfo(context);
        sessionData.startSession();

        currentPackage = new LogPackage(sessionData, QuadaRix.getApiKeyOrEmpty());

        final String r = QuadaRix.getApiKeyOrEmpty();
        // An empty key gives an empty endpoint, which disables uploading.
        endpointUrl = r.isEmpty() ? r : "https://api.quadarix.com/" + r + "/api/logPackage";

        boolean uploadPendingLogs = false;

        File[] dirs = FileStore.getFilesDirectory(getLogsDirectory()).listFiles();

        if (null != dirs) {

            // Unreadable or empty files are deleted during this scan. The loop stops at the first
            // package whose key matches the configured key, since one match is enough to upload
            // every stored file.
            for (File logFile : dirs) {

                LogPackage logPackage = null;
                try {
                    logPackage = FileStore.readObject(logFile.getName(), getLogsDirectory(), LogPackage.class);
                } catch (JsonSyntaxException e) {
                    // Corrupted file
                    FileStore.deleteFile(logFile.getName(), getLogsDirectory());
                    continue;
                }
                if (logPackage == null) {
                    FileStore.deleteFile(logFile.getName(), getLogsDirectory());
                    continue;
                }

                if (logPackage.getApiKey().equals(QuadaRix.getAPIKey())) {
                    uploadPendingLogs = true;
                    break;
                }
            }
        }

        if (uploadPendingLogs) {
            uploadPendingLogs();
        }
    }

    /**
     * The new config is stored even when null, so later uploads see it and purge instead of
     * sending.
     */
    void setLoggingConfig(LogConfig loggingConfig) {
        this.loggingConfig = loggingConfig;

        if (loggingConfig == null) {
            MPDebugLog.LogW("l1", "New LoggingConfig is null - assuming logging not allowed");
            purgeLogs();
            return;
        }

        if (!loggingConfig.isLoggingAllowed()) {
            MPDebugLog.LogI("l1", "New LoggingConfig does not allow logging, purging logs");
            purgeLogs();
        }
    }

    /**
     * Makes the same checks and request as uploadPendingLogs, but for one in-memory package, and
     * hands the result to onUploadResponse.
     */
    private void uploadPackage(final LogPackage logPackage) {

        if (loggingConfig == null || !loggingConfig.isLoggingAllowed()) {
            purgeLogs();
            return;
        }

        if (endpointUrl == null || endpointUrl.isEmpty()) return;

        ApiRequest.RequestBuilder builder = new ApiRequest.RequestBuilder(endpointUrl);
        builder.setMethod(2);
        builder.setJsonMode(1);

        String json;
        synchronized (logPackage) {
            json = JsonSanitizer.sanitize(MPJsonParser.toJson(logPackage));
        }
        builder.setBody(json);

        UrlClient.loadJson(builder.build(), (req, resultJson, httpCode, responseMessage) -> onUploadResponse(logPackage, req, resultJson, httpCode, responseMessage));
    }

    /**
     * Deletes every file in the current key's logs folder; the folder itself stays.
     */
    private void purgeLogs() {
        File[] dirs = FileStore.getFilesDirectory(getLogsDirectory()).listFiles();
        if (null == dirs) return;
        for (File logFile : dirs) {
            FileStore.deleteFile(logFile.getName(), getLogsDirectory());
        }
    }
}
