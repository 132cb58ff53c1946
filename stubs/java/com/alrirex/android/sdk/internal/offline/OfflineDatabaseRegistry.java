// Stand-in for the positioning SDK's registry of the current offline database.
package com.alrirex.android.sdk.internal.offline;

public class OfflineDatabaseRegistry {
    public static OfflineDatabase current;
}
