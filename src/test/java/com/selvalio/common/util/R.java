package com.selvalio.common.util;

/** An R class for SystemUtilTest's context, whose package name is this package. */
public final class R {
    public static final class string {
        public static final int ok = android.R.string.ok;
    }
}
