// Stand-in for the maker's base library logger, which can't be had: it writes to android.util.Log,
// d and i only in debug mode.
package com.netease.nis.basesdk;

import android.util.Log;

public final class Logger {
    private static final String TAG = "AliveDetector";
    private static volatile boolean debug;

    private Logger() {
    }

    public static void enableLog(boolean enabled) {
        debug = enabled;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
