/*
 * Compile-time constants: a debug switch, set to off, and the library version string.
 */
package com.selvalio.live;

public class Build {
    public static final boolean DEBUG = false;
    public static final String VERSION = "1.3.3";
}
