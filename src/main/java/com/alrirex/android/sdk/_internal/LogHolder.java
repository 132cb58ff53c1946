/*
 * Offers one shared Logger that forwards to Android's Log at info or warn level.
 */
package com.alrirex.android.sdk._internal;

import android.util.Log;

public class LogHolder {

    public static final Logger logger = new Logger();

    public static class Logger {

        public void info(String tag, String msg) {
            Log.i(tag, msg);
        }

        public void warn(String tag, String msg) {
            Log.w(tag, msg);
        }

        public void warn(String tag, String msg, Object[] args) {
            // An empty args array logs msg unformatted, so a literal percent sign in it survives.
            Log.w(tag, args.length == 0 ? msg : String.format(msg, args));
        }
    }
}
