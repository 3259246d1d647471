/*
 * Wraps one MediaCodecMuxer for a session: prepare opens it, write and drain feed it encoded
 * packets, and release frees it. The prepared flag guards every write, so packets are dropped
 * before a successful prepare, after a failed write and after release.
 */
package com.selvalio.live.internal.media.encoder.output;

import android.media.MediaCodec;

import com.selvalio.common.logger.L;
import com.selvalio.live.internal.AVOptions;
import com.selvalio.live.internal.MediaCodecMuxer;
import com.selvalio.live.internal.preview.BasePreview;

import java.nio.ByteBuffer;

/**
 * The session's publish target for the MediaCodec path: H.264 and AAC packets go through the
 * native MediaCodecMuxer. The listener hears onStart when the target is prepared, onStop(code)
 * when it is not, and onError(code) when a write fails.
 */
public final class EncodeOutput {
    public final AVOptions options;
    private final BasePreview.EventListener listener;
    private MediaCodecMuxer muxer;
    private boolean prepared;

    /**
     * Package-private; EncodeOutputFactory builds it and calls prepare immediately.
     */
    EncodeOutput(AVOptions options, BasePreview.EventListener listener) {
        this.options = options;
        this.listener = listener;
    }

    void prepare() {
        muxer = new MediaCodecMuxer();
        muxer.setNativeLogLevel(L.LEVEL);
        // The bitrate is multiplied by 1024, so a videoBitrate of 800 is passed as 819200; a
        // return of 0 means prepared.
        int code = muxer.prepare(options.outputUrl, options.videoOutputWidth, options.videoOutputHeight,
                options.videoFrameRate, options.videoBitrate * 1024);
        prepared = code == 0;
        if (listener != null) {
            if (prepared) {
                listener.onStart();
            } else {
                listener.onStop(code);
            }
        }
    }

    /** Writes one encoded packet: the buffer's bytes from info.offset, info.size long. */
    public synchronized void write(boolean video, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (!prepared) {
            return;
        }
        // The packet starts at info.offset, and its length goes to the muxer as info.size, with 1
        // for video and 0 for audio.
        data.position(info.offset);
        int code = muxer.writePacket(data, video ? 1 : 0, info.size, info.flags, info.presentationTimeUs);
        // Only negative codes are failures. The first one clears prepared, so the listener hears
        // onError once and later packets are dropped.
        if (code < 0) {
            prepared = false;
            if (listener != null) {
                listener.onError(code);
            }
        }
    }

    /**
     * Writes every packet the codec has ready, waiting up to timeoutUs for each, until none is
     * ready or the end of the stream.
     */
    public void drain(MediaCodec codec, boolean video, long timeoutUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // A format change is skipped and the codec is asked again; any other negative index,
            // such as none ready within timeoutUs, ends the drain.
            int index = codec.dequeueOutputBuffer(info, timeoutUs);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                continue;
            }
            if (index < 0) {
                return;
            }
            ByteBuffer data = codec.getOutputBuffer(index);
            // Empty buffers are released without a write, yet an end-of-stream flag on one still
            // ends the loop.
            if (info.size != 0 && data != null) {
                write(video, data, info);
            }
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return;
            }
        }
    }

    /**
     * Synchronized with write, so no packet goes to a muxer while it is being released.
     */
    public synchronized void release() {
        prepared = false;
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }
}
