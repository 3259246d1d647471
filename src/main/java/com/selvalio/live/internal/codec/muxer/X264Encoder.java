/*
 * Configures a MediaX264Muxer from an AVOptions and starts it for streaming. startRecording writes
 * each video and audio setting as a string option, then starts the native side, so config must be
 * assigned first. state tracks progress: 0 after construction, 1 while options are written, 2 once
 * they are written, 3 once started, and -1 after a failure. isActive is true only at 3.
 */
package com.selvalio.live.internal.codec.muxer;

import android.text.TextUtils;

import com.selvalio.common.logger.L;
import com.selvalio.live.internal.MediaX264Muxer;
import com.selvalio.live.internal.AVOptions;
import com.selvalio.live.internal.api.EasyStreaming;
import com.selvalio.live.internal.codec.CodecColorFormats;
import com.selvalio.live.internal.error.StreamingException;

public final class X264Encoder {
    public MediaX264Muxer muxer;
    private int state;
    public AVOptions config;

    public X264Encoder() {
        state = 0;
        muxer = new MediaX264Muxer(1);
        muxer.setNativeLogLevel(L.LEVEL);
    }

    /**
     * Does nothing when already active. Any Throwable during setup, including one from a null
     * config, sets state to -1 and is rethrown as StreamingException. Because -1 is not active, a
     * later call runs setup again.
     */
    public final void startRecording() throws StreamingException {
        try {
            if (!isActive()) {
                state = 1;
                muxer.setStringOption("output_url", config.outputUrl);
                if (!TextUtils.isEmpty(config.rtmpTcUrl)) {
                    muxer.setStringOption("rtmp_tcurl", config.rtmpTcUrl);
                }

                muxer.setStringOption("vid_enable", "1");
                muxer.setStringOption("vid_hw_mediacodec", String.format("%d",
                        config.encodeType == EasyStreaming.UEncodingType.MEDIA_CODEC ? 1 : 0));
                muxer.setStringOption("vid_sw_framerate", String.format("%d", config.videoFrameRate));

                // Output size is rounded down to a multiple of 4 and never exceeds the capture size.
                if (config.videoOutputWidth % 4 > 0) {
                    config.videoOutputWidth -= config.videoOutputWidth % 4;
                }

                if (config.videoOutputHeight % 4 > 0) {
                    config.videoOutputHeight -= config.videoOutputHeight % 4;
                }

                // Clamping writes back into config, so callers see the adjusted sizes. With a
                // 1280x720 capture and a requested 1282x722, the output becomes 1280x720; a
                // requested width of 1920 or 0 also falls back to 1280.
                if (config.videoOutputWidth >= config.videoCaptureWidth || config.videoOutputWidth <= 0) {
                    config.videoOutputWidth = config.videoCaptureWidth;
                }

                if (config.videoOutputHeight >= config.videoCaptureHeight || config.videoOutputHeight <= 0) {
                    config.videoOutputHeight = config.videoCaptureHeight;
                }

                // Each dimension is sent under one key as a pair: capture value, then output
                // value.
                muxer.setStringOptionWithValue("vid_sw_width",
                        String.format("%d", config.videoCaptureWidth),
                        String.format("%d", config.videoOutputWidth));
                muxer.setStringOptionWithValue("vid_sw_height",
                        String.format("%d", config.videoCaptureHeight),
                        String.format("%d", config.videoOutputHeight));
                if (config.isFrontCamera()) {
                    muxer.setStringOption("vid_rotation_chg",
                            String.format("%d", config.faceFrontCameraRotateAngle));
                } else {
                    muxer.setStringOption("vid_rotation_chg",
                            String.format("%d", config.faceBackCameraRotateAngle));
                }

                // Bitrates are scaled by 1024, so a videoBitrate of 800 is sent as "819200".
                muxer.setStringOption("vid_sw_bitrate", String.format("%d", config.videoBitrate * 1024));
                muxer.setStringOption("aud_sw_bitrate", String.format("%d", config.audioBitrate * 1024));
                muxer.setStringOption("vid_src_color_fmt", "nv21");
                // Source frames are always labelled nv21. The destination comes from the encoder
                // probe and may be the string "empty" when no table format matched.
                muxer.setStringOption("vid_dst_color_fmt", CodecColorFormats.selectColorFormat());
                muxer.setStringOption("aud_enable", "1");
                muxer.setStringOption("aud_sw_sample_rate", String.format("%d", config.audioSampleRate));
                muxer.setStringOption("aud_sw_channels", String.format("%d", config.audioNumChannels));
                muxer.setStringOption("aud_fmt", "s16");
                state = 2;
                if (muxer != null) {
                    muxer.setWakeLock(true);
                    muxer.native_start(0);
                    state = 3;
                }
            }

        } catch (Throwable e) {
            state = -1;
            throw new StreamingException("VideoEncoderCore startRecording fail:" + e.toString());
        }
    }

    public final boolean isActive() {
        return muxer != null && state != -1 && state != 0 && state != 1 && state != 2;
    }

    public final void setRotation(int rotationInDegrees) throws IllegalStateException {
        // Before start the call is ignored, and the angle set during startRecording stays in
        // force.
        if (isActive()) {
            muxer.setStringOption("vid_rotation_chg", String.valueOf(rotationInDegrees));
        }
    }
}
