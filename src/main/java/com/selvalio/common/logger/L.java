/*
 * Filters log calls by priority: d, i, w and e each pass their android.util.Log priority to log,
 * which prints only when that priority is at or above LEVEL.
 */
package com.selvalio.common.logger;

import android.util.Log;

/**
 * The SDK's logger: messages at or above LEVEL (android.util.Log priorities) go to android.util.Log.
 */
public final class L {
    /**
     * Public and mutable; VERBOSE lets every message through, while Log.WARN would keep only w and
     * e.
     */
    public static int LEVEL = Log.VERBOSE;

    private L() {
    }

    public static void setLogLevel(int level) {
        LEVEL = level;
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    private static void log(int priority, String tag, String msg) {
        if (priority >= LEVEL) {
            // String.valueOf prints a null message as "null".
            Log.println(priority, tag, String.valueOf(msg));
        }
    }
}
