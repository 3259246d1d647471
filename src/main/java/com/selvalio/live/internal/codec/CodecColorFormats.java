/*
 * Picks a pixel format name that the device's first H.264 (AVC) encoder accepts, from a fixed
 * table of two YUV 4:2:0 layouts. selectColorFormat finds that encoder, walks its advertised color
 * formats, and returns the table name of the first one the table holds. It returns "empty" when
 * there is no encoder or no match. The static initializer fills the table when the class loads, so
 * it is ready before any call reads it.
 */
package com.selvalio.live.internal.codec;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CodecColorFormats {
    public static final class ColorFormat {
        public String name;

        public ColorFormat(int format, String name) {
            this.name = name;
        }
    }

    // Maps encoder color format constants to the pixel format names understood by the muxer.
    private static Map<Integer, ColorFormat> formats = new LinkedHashMap<>(3);

    /**
     * Used before Lollipop: scans codecs by index and returns the first encoder whose supported
     * types match the mime type ignoring case, or null if none match.
     */
    @TargetApi(16)
    private static MediaCodecInfo findEncoder(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; ++i) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; ++j) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    @TargetApi(16)
    public static String selectColorFormat() {
        String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        MediaCodecInfo codecInfo = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaCodecInfo[] infos = list.getCodecInfos();
            // Take the first encoder that supports the mime type.
            search:
            for (int i = 0; i < infos.length; ++i) {
                if (infos[i].isEncoder()) {
                    String[] types = infos[i].getSupportedTypes();
                    for (int j = 0; j < types.length; ++j) {
                        if (types[j].equalsIgnoreCase(mimeType)) {
                            codecInfo = infos[i];
                            break search;
                        }
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            codecInfo = findEncoder(mimeType);
        }

        // With no encoder for the type there is no format to match.
        if (codecInfo == null) {
            return "empty";
        }
        MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // The encoder's own order decides the pick, not the table's: if the encoder lists
        // COLOR_FormatYUV420Planar before COLOR_FormatYUV420SemiPlanar, the result is "yuv420p".
        int selectColorFormat = -1;
        for (int colorFormat : codecCapabilities.colorFormats) {
            if (formats.containsKey(colorFormat)) {
                selectColorFormat = colorFormat;
                break;
            }
        }

        // When nothing matched, -1 is not a key, so get returns null and the result is "empty".
        ColorFormat format = formats.get(selectColorFormat);
        return format != null ? format.name : "empty";
    }

    static {
        formats.put(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, new ColorFormat(
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, "nv12"));
        formats.put(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, new ColorFormat(
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, "yuv420p"));
    }
}
