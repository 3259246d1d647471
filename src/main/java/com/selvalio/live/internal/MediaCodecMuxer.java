/*
 * Declares native prepare, per-packet write, log-level and release calls for a muxer, and loads
 * its four native libraries when the class is first initialized.
 */
package com.selvalio.live.internal;

import java.nio.ByteBuffer;

public class MediaCodecMuxer extends BaseMuxer {
    static {
        System.loadLibrary("uffmpeg");
        System.loadLibrary("usdl");
        System.loadLibrary("uutil");
        System.loadLibrary("uext");
    }

    public native int prepare(String format, int width, int height, int frameRate, int bitrate);

    public native int writePacket(ByteBuffer data, int isVideo, int size, int type, long stamp);

    /**
     * 设置日志等级
     * @param level
     */
    public native void setNativeLogLevel(int level);

    public native void release();
}
