// Stand-in for the positioning SDK's offline database.
package com.alrirex.android.sdk.internal.offline;

public class OfflineDatabase {

    public interface CloseListener {
        void onOfflineDatabaseChanged(boolean isOffline, OfflineDatabase offlineDb);
    }
}
