package com.selvalio.live.internal;

/**
 * Common type of the native muxers (MediaX264Muxer, MediaCodecMuxer).
 */
public abstract class BaseMuxer {
}
