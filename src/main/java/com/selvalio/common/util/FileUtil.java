/*
 * Closes any number of streams in one call, skipping null entries.
 */
package com.selvalio.common.util;

import java.io.Closeable;
import java.io.IOException;

public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Closes each non-null stream, ignoring failures.
     */
    public static void closeIO(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                // Only IOException is swallowed, so one failing close does not stop the rest;
                // runtime exceptions still propagate.
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
