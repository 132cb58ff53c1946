/*
 * Singleton callback that clears OfflineDatabaseRegistry.current when the reporting database is
 * the registered one; the isOffline flag is ignored.
 */
package com.alrirex.android.sdk._internal;

import com.alrirex.android.sdk.internal.offline.OfflineDatabase;
import com.alrirex.android.sdk.internal.offline.OfflineDatabaseRegistry;

public final class OfflineDatabaseCloseListener implements OfflineDatabase.CloseListener {

    public static final OfflineDatabaseCloseListener INSTANCE = new OfflineDatabaseCloseListener();

    @Override
    public void onOfflineDatabaseChanged(boolean isOffline, OfflineDatabase offlineDb) {
        synchronized (OfflineDatabaseRegistry.class) {
            // The identity check under the registry class lock stops a callback from an older
            // database from clearing a different database that is now registered.
            if (OfflineDatabaseRegistry.current == offlineDb) {
                OfflineDatabaseRegistry.current = null;
            }
        }
    }
}
