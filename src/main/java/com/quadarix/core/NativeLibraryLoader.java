/*
 * Records library names as loaded in a map created on first use. loadNativeLibrary marks only
 * "micommon", and isLibraryLoaded reports true for a name only after it was recorded, so it
 * returns false before the first load call.
 */
package com.quadarix.core;

import android.util.Log;

import java.util.HashMap;

class NativeLibraryLoader {

    private static HashMap<String, Boolean> loadedLibraries;

    static void loadNativeLibrary() {
        if (loadedLibraries == null) {
            loadedLibraries = new HashMap<>(1);
        }

        try {
            if (!loadedLibraries.containsKey("micommon")) {
                // micommon is Java on the class path: there is no native file to load.
                loadedLibraries.put("micommon", true);
            }
        } catch (UnsatisfiedLinkError | SecurityException | NullPointerException e) {
            Log.w("SharedLibraryLoader", Strings.newStringBuilder("Didn't load the native lib: ").append(e.getMessage()).toString());
        }
    }

    static boolean isLibraryLoaded(String name) {
        return null != loadedLibraries && null != loadedLibraries.get(name);
    }
}
