/*
 * Gates Android logging and assertions behind a static developer-mode switch and a minimum log
 * level, and prefixes every tag with a shared general tag. All state is static and shared by every
 * caller. Nothing is logged or asserted until enableDeveloperMode(true) is called.
 */
package com.quadarix.core;

import android.text.TextUtils;
import android.util.Log;

public class MPDebugLog {
    static final boolean ENABLE_ASSERTIONS = true;
    static final String DEFAULT_GENERAL_TAG = "MI_SDK_";
    static String sGeneralTag = "MI_SDK_";
    private static boolean sDeveloperMode = false;
    private static boolean sRenderAll = false;
    /**
     * Compared against Android priorities, where a higher value means more severe. At the default
     * VERBOSE every level passes; after SetLogLevel(Log.WARN), LogW and LogE still pass but LogD
     * and LogI are dropped.
     */
    private static int sLogLevel = Log.VERBOSE;

    private MPDebugLog() {
    }

    public static void Assert(boolean expression) {
        if (isDeveloperMode()) {
            if (!expression) {
                // The failure message is just the general tag.
                Assert(expression, sGeneralTag + "");
            }
        }
    }

    public static void LogD(String tag, String message) {
        if (isDeveloperMode()) {
            if (sLogLevel<=Log.DEBUG) {
                Log.d(sGeneralTag + tag, message);
            }
        }
    }

    public static void LogE(String tag, String message) {
        if (isDeveloperMode()) {
            if (sLogLevel<=Log.ERROR) {
                Log.e(sGeneralTag + tag, message);
            }
        }
    }

    public static void LogI(String tag, String message) {
        if (isDeveloperMode()) {
            if (sLogLevel<=Log.INFO) {
                Log.i(sGeneralTag + tag, message);
            }
        }
    }

    public static void LogW(String tag, String message) {
        if (isDeveloperMode()) {
            if (sLogLevel<=Log.WARN) {
                Log.w(sGeneralTag + tag, message);
            }
        }
    }

    public static void SetLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }

    public static void enableDeveloperMode(boolean developerMode) {
        sDeveloperMode = developerMode;
        // Enabling or disabling also resets any custom prefix from setCustomTagPrefix back to the
        // default.
        sGeneralTag = DEFAULT_GENERAL_TAG;
    }

    public static void enableDeveloperMode(boolean developerMode, String tag) {
        sDeveloperMode = developerMode;
        // A null or empty tag falls back to the default prefix, since TextUtils.isEmpty covers
        // both.
        sGeneralTag = TextUtils.isEmpty(tag) ? DEFAULT_GENERAL_TAG : tag;
    }

    public static void enableRenderAll(boolean renderAll) {
        sRenderAll = renderAll;
    }

    public static boolean isDeveloperMode() {
        return sDeveloperMode;
    }

    public static boolean isRenderAll() {
        return sRenderAll;
    }

    public static void setCustomTagPrefix(String tagPrefix) {
        sGeneralTag = tagPrefix;
    }

    public static void Assert(boolean expression, String failMessage) {
        if (isDeveloperMode() ) {
            if ( !expression) {
                // Logs the message and stack trace at ASSERT priority before throwing, so the
                // failure is recorded even if a caller catches the error.
                final AssertionError assertionError = new AssertionError(failMessage);
                Log.println(Log.ASSERT, sGeneralTag, "ASSERT FAIL: " + failMessage );
                Log.println(Log.ASSERT, sGeneralTag, Log.getStackTraceString(assertionError));
                throw assertionError;
            }
        }
    }


}
