/*
 * Compile-time constants: a debug switch, set off, and the library version text.
 */
package com.selvalio.player;

public class Build {

    public static final boolean DEBUG =
            false;
    public static final String VERSION =
            "1.3.3";
}
