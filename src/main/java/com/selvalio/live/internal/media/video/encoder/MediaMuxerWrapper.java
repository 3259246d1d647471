package com.selvalio.live.internal.media.video.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.selvalio.live.internal.media.encoder.output.EncodeOutput;

import java.io.IOException;
/**
 * An H.264 MediaCodec encoder fed through its input surface; drainEncoder hands its codec config
 * and frames to the session's EncodeOutput.
 */
public final class MediaMuxerWrapper {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;

    public Surface inputSurface;
    private final MediaCodec encoder;
    private final EncodeOutput output;

    public MediaMuxerWrapper(int width, int height, int frameRate, EncodeOutput output) throws IOException {
        this.output = output;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, output.options.videoBitrate * 1024);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        encoder.start();
    }

    /**
     * Writes what the encoder has ready; with endOfStream it first signals the end of input and
     * waits up to 10 ms for each further packet.
     */
    public void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }
        output.drain(encoder, true, endOfStream ? 10000 : 0);
    }

    public void release() {
        encoder.stop();
        encoder.release();
    }
}
