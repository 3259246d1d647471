/*
 * Static wrappers over Build, the display metrics and Settings.Secure that answer questions about
 * SDK level, screen size and device identity. Nothing is cached, so each call reads the current
 * value.
 */
package com.selvalio.common.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Device facts: SDK level checks, screen size and the identity that the cloud config and reports send.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasJellyBeanMr2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getCpuInfo() {
        return Build.HARDWARE;
    }

    public static boolean isGoogle() {
        // True when either the brand or the manufacturer equals "google" ignoring case, so one
        // match is enough.
        return "google".equalsIgnoreCase(Build.BRAND) || "google".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getEnv() {
        // Joins the release and the SDK level; release 13 with level 33 gives android_13_33.
        return "android_" + Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT;
    }
}
