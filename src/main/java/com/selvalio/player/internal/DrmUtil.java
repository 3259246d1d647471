package com.selvalio.player.internal;

/**
 * The SDK's hidden strings and keys, kept in its native library.
 */
public final class DrmUtil {
    static {
        System.loadLibrary("uext");
    }

    private DrmUtil() {
    }

    /** A fresh request key. */
    public static native byte[] native_get_rkey();

    /** The hidden strings; entries 0 and 1 are the beauty filter's vertex and fragment shaders. */
    public static native String[] native_get_string();
}
