/*
 * Checks string and system helpers under Robolectric: time formatting, hex conversion, MD5, name
 * checks and trimming, then resource lookup by name, screen resolution, network state and IPv4
 * validation.
 */
package com.selvalio.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;

/**
 * The qualifiers give a 360 by 640 dp screen at xhdpi, two pixels per dp, which is where the 720
 * by 1280 resolution below comes from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommonUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void stringUtilFormatsHexHashesAndChecks() {
        // Line breaks are dropped while the stream is read, so a newline b reads back as ab.
        assertEquals("ab", StringUtil.getStringFromInputStream(new ByteArrayInputStream("a\nb".getBytes())));
        // 3725 seconds is 1 h 2 min 5 s; with zero hours, 125 seconds shows only minutes and
        // seconds, and format2LocalString takes the same time in milliseconds.
        assertEquals("01:02:05", StringUtil.getTimeFormatString(3725));
        assertEquals("02:05", StringUtil.getTimeFormatString(125));
        assertEquals("01:02:05", StringUtil.format2LocalString(3725000));
        // Bytes print as upper-case pairs: -1 is FF and 10 is 0A.
        assertEquals("FF0A", StringUtil.hex2ByteString(new byte[]{-1, 10}));
        // Parsing ignores case and drops an odd trailing digit: 1A is 26, ff is -1 and the final 3
        // is left out; an empty string gives null.
        assertArrayEquals(new byte[]{26, -1}, StringUtil.hex2ByteArrary("1Aff3"));
        assertNull(StringUtil.hex2ByteArrary(""));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", StringUtil.md5("abc"));
        assertEquals(StringUtil.md5("abc"), Md5.getMD5ofStr("abc"));
        // Only letters, digits and underscores pass; empty and null fail.
        assertTrue(StringUtil.check("a_Z9"));
        assertFalse(StringUtil.check("a-1"));
        assertFalse(StringUtil.check(""));
        assertFalse(StringUtil.check(null));
        assertTrue(StringUtil.startIgnoreCaseWith("Nexus 5X", "nexus 5"));
        assertFalse(StringUtil.startIgnoreCaseWith("Pixel", "nexus 5"));
        assertFalse(StringUtil.startIgnoreCaseWith(null, "nexus 5"));
        assertEquals("", StringUtil.trim(null));
        assertEquals("x", StringUtil.trim(" x "));
    }

    @Test
    public void systemUtilResourcesResolutionNetworkAndIp() {
        // The wrapper reports the test package name while resources still come from the
        // application context.
        Context appContext = new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "com.selvalio.common.util";
            }
        };
        // The framework's ok string is expected by name; an unknown name or a wrong resource type
        // yields 0, and a missing string value yields an empty string.
        assertEquals(android.R.string.ok, SystemUtil.getResourceIdByName(appContext, "string", "ok"));
        assertEquals(0, SystemUtil.getResourceIdByName(appContext, "string", "missing"));
        assertEquals(0, SystemUtil.getResourceIdByName(appContext, "drawable", "ok"));
        assertEquals("OK", SystemUtil.getStringResourceValueByName(appContext, "ok"));
        assertEquals("", SystemUtil.getStringResourceValueByName(appContext, "missing"));

        Pair resolution = SystemUtil.getResolution(context);
        assertEquals(720, resolution.first);
        assertEquals(1280, resolution.second);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(SystemUtil.isNetworkConnected(context));
        assertEquals(connectivity.getActiveNetworkInfo().getType(), SystemUtil.getConnectedType(context));
        // Clearing the active network makes the helpers report not connected and type -1; a null
        // context also reads as not connected.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(SystemUtil.isNetworkConnected(context));
        assertEquals(-1, SystemUtil.getConnectedType(context));
        assertFalse(SystemUtil.isNetworkConnected(null));

        assertTrue(SystemUtil.isIP("192.168.1.10"));
        // A leading 0 octet, an octet above 255 and only three parts are each rejected.
        assertFalse(SystemUtil.isIP("0.1.2.3"));
        assertFalse(SystemUtil.isIP("256.1.1.1"));
        assertFalse(SystemUtil.isIP("1.1.1"));
    }
}
