/*
 * Saves the SDK version name and code to private shared preferences by handing each write to a
 * SerialExecutor created on first use. The editor's apply call writes the values to disk
 * asynchronously.
 */
package com.quadarix.core;

import android.content.Context;
import android.content.SharedPreferences;

final class VersionPrefs {
    static SerialExecutor writer;

    static void saveVersion(Context context, String miversion, int miversionCode) {
        if (writer == null) {
            writer = new SerialExecutor();
        }
        writer.execute(() -> writeVersionPrefs(context, miversion, miversionCode));
    }

    private static void writeVersionPrefs(Context context, String miversion, int miversionCode) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.quadarix.core.SettingsSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("MISDKVersion", miversion);
        editor.putInt("MISDKVersionCode", miversionCode);
        editor.apply();
    }
}
