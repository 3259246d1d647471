/*
 * Static helpers that read Android system information through a Context. They look up resource ids
 * by name through reflection on the app's R class, get the screen size in pixels, read network
 * state from ConnectivityManager and return the package name, and there is also a check for IPv4
 * text. getStringResourceValueByName builds on getResourceIdByName, and getResolution chooses one
 * of two private strategies by SDK level. No state is kept between calls, and most failures are
 * caught and turned into defaults such as 0, the empty string or false.
 */
package com.selvalio.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * System utils
 */
public class SystemUtil {
    /**
     * Get the resource id according to the resource name.
     * @param ctx Context
     * @param resType Resource type
     * @param resName Resource name
     */
    public static int getResourceIdByName(Context ctx, String resType, String resName) {
        String pkgName = ctx.getPackageName();
        int resId = 0;
        try {
            // Loads the R class of the Context's package. It holds one inner class per resource
            // type, named like pkg.R$string.
            Class<?> rClass = Class.forName(pkgName + ".R");
            Class<?>[] resourceClasses = rClass.getClasses();
            Class<?> subClass = null;
            for (Class<?> cla : resourceClasses) {
                // Keeps the part after '$', so R$drawable is compared against resType as
                // "drawable".
                String clsName = cla.getName().split("\\$")[1];
                if (clsName.equals(resType)) {
                    subClass = cla;
                    break;
                }
            }
            if (subClass != null) {
                // The id is the value of the static int field named resName. A missing field
                // throws and is caught, which leaves resId at 0.
                resId = subClass.getField(resName).getInt(subClass);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A value of 0 means the class, type or field lookup failed.
        return resId;
    }
    /**
     * Get string resource value by name
     * @param ctx Context
     * @param resName Resource name
     */
    public static String getStringResourceValueByName(Context ctx, String resName) {
        String resValue = "";
        try {
            // An id of 0 from a failed lookup makes getString throw. That is caught, so an unknown
            // name returns the empty string.
            int resId = SystemUtil.getResourceIdByName(ctx, "string", resName);
            resValue = ctx.getResources().getString(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resValue;
    }

    /**
     * Use different methods according to the system version to get device resolution
     * @param ctx Context
     */
    public static Pair getResolution(Context ctx) {
        int sysVersion = Build.VERSION.SDK_INT;
        // API 17 is JELLY_BEAN_MR1, where Display.getRealMetrics is available. Both branches
        // return a Pair with width first and height second, in pixels.
        if (sysVersion >= 17) {
            // in Android 17 included
            return getRealResolution(ctx);
        } else {
            // version lt 17
            return getRealResolutionOnOldDevice(ctx);
        }
    }

    /**
     * Suitable for device version before Android 17
     */
    private static Pair getRealResolutionOnOldDevice(Context ctx) {

        Method mGetRawH = null, mGetRawW = null;
        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Display dis = wm.getDefaultDisplay();
            // getRawWidth and getRawHeight are reached by reflection rather than called directly.
            // If either lookup or invoke throws, the empty catch passes control to the
            // DisplayMetrics fallback below.
            mGetRawW = Display.class.getMethod("getRawWidth");
            mGetRawH = Display.class.getMethod("getRawHeight");
            Integer realWidth = (Integer) mGetRawW.invoke(dis);
            Integer realHeight = (Integer) mGetRawH.invoke(dis);
            return new Pair(realWidth, realHeight);
        } catch (Exception e) {
        }
        // Acquisition failed to obtain resolution by traditional method, the result is not entirely correct
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // DisplayMetrics covers the app's usable area, which can leave out system bars, so the
        // values can be smaller than the physical screen.
        return new Pair(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Suitable for device version above Android 17
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Pair getRealResolution(Context ctx) {

        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display dis = wm.getDefaultDisplay();
        DisplayMetrics realDm = new DisplayMetrics();
        // Android 17, obtain the resolution before any system controls
        dis.getRealMetrics(realDm);
        // getRealMetrics fills realDm with the full display size, including any area taken by
        // system decorations.
        return new Pair(realDm.widthPixels, realDm.heightPixels);
    }

    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getSystemService can return null, and here that counts as not connected.
            if (mConnectivityManager == null) {
                return false;
            }
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                // Both isConnected and a CONNECTED state are needed for true.
                return mNetworkInfo.isConnected()
                        && mNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
            }
        }
        return false;
    }

    public static boolean isWifiConnected(Context context) {

        if (context != null) {

            ConnectivityManager mConnectivityManager = (ConnectivityManager) context

                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mWiFiNetworkInfo = mConnectivityManager

                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (mWiFiNetworkInfo != null) {

                // Reports whether the Wi-Fi network is available, which is a weaker test than the
                // connected check in isNetworkConnected.
                return mWiFiNetworkInfo.isAvailable();

            }

        }

        return false;
    }

    public static boolean isMobileConnected(Context context) {

        if (context != null) {

            ConnectivityManager mConnectivityManager = (ConnectivityManager) context

                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mMobileNetworkInfo = mConnectivityManager

                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (mMobileNetworkInfo != null) {

                // Applies the same availability test as isWifiConnected to the mobile data
                // network.
                return mMobileNetworkInfo.isAvailable();

            }

        }

        return false;
    }

    public static int getConnectedType(Context context) {

        if (context != null) {

            ConnectivityManager mConnectivityManager = (ConnectivityManager) context

                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

            if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {

                // Returns a ConnectivityManager type constant, such as TYPE_WIFI or TYPE_MOBILE,
                // for the active network. The -1 below means no active network is available.
                return mNetworkInfo.getType();

            }

        }

        return -1;
    }

    public static String getPackageName(Context context) {
        // Read from the application info, not from Context.getPackageName.
        return context.getApplicationInfo().packageName;
    }

    /**
     * check the string is IP or not
     */
    public static boolean isIP(String str) {
        if (str.length() < 7 || str.length() > 15 || "".equals(str)) {
            return false;
        }
        String regex = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        // matches() requires the whole string to fit, so trailing text such as ":8080" fails.
        return matcher.matches();
    }
}
