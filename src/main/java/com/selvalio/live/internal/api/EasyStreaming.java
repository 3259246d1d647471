/*
 * Declares the control contract for a live streaming session: its lifecycle, starting and stopping
 * recording, camera, flash, mute and beauty-filter controls, and registration of listeners that
 * receive integer state codes with an optional extra object.
 */
package com.selvalio.live.internal.api;

import com.selvalio.live.UStreamingProfile;

public interface EasyStreaming {
    void restart();

    void startRecording();

    void reset(UStreamingProfile profile);

    void reset();

    void stopRecording();

    void onResume();

    void onPause();

    void onDestroy();

    boolean isRecording();

    void switchCamera();

    void switchCamera(int cameraIndex);

    boolean toggleFlashMode();

    void mute(boolean mute);

    void toggleFilter();

    void addListener(UStreamingStateListener listener);

    void removeListener(UStreamingStateListener listener);

    void applyFilter(int level);

    /**
     * Takes four separate filter strengths as floats, unlike applyFilter, which takes one integer
     * level.
     */
    void applyFilterLevel(final float beautify, final float brighten,
                          final float denoise, final float sharpen);

    @Deprecated
    void setStreamingStateListener(UStreamingStateListener listener);

    @Deprecated
    int getNetworkUnstableStats();

    enum UEncodingType {
        MEDIA_CODEC,
        MEDIA_X264
    }

    interface UStreamingStateListener {
        void onStateChanged(int state, Object extra);
    }

    /**
     * Each deprecated constant has the same value as a current MSG_ constant: START_PREVIEW and
     * MSG_START_PREVIEW are both 1000, and BUFFER_OVERFLOW and MSG_NETOWRK_BLOCKS are both 267. A
     * listener that switches on either name therefore matches the same code.
     */
    interface State {
        @Deprecated
        int START_PREVIEW = 1000;
        @Deprecated
        int START_RECORDING = 260;
        @Deprecated
        int BUFFER_OVERFLOW = 267;
        @Deprecated
        int MEDIA_MUXER_PREPARED_ERROR = 906;
        @Deprecated
        int MEDIA_MUXER_PREPARED_SUCCESS = 907;
        @Deprecated
        int MEDIA_INFO_SIGNATRUE_FAILED = 1005;
        @Deprecated
        int MEDIA_INFO_NETWORK_SPEED = 1004;
        @Deprecated
        int MEDIA_INFO_PUBLISH_STREAMING_TIME = 1006;
        @Deprecated
        int MEDIA_ERROR_UNKOWN = 264;
        @Deprecated
        int MEDIA_ERROR_CAMERA_PREVIEW_SIZE_UNSUPPORT = 1014;
        int MSG_START_PREVIEW = 1000;
        int MSG_START_RECORDING = 260;
        int MSG_NETOWRK_BLOCKS = 267;
        int MSG_MUXER_FAILED = 264;
        int MSG_PREPARED_SUCCESSED = 907;
        int MSG_PREPARED_FAILED = 906;
        int MSG_NETWORK_SPPED = 1004;
        int MSG_SIGNATRUE_FAILED = 1005;
        int MSG_PUBLISH_STREAMING_TIME = 1006;
        int MSG_STOP = 1009;
        int MSG_NETWORK_DISCONNECT = 1010;
        int MSG_NETWORK_RECONNECT = 1011;
        int MSG_CODEC_TYPE_CHANGED = 1012;
    }

    /**
     * Session states fill the range 101 to 105, which overlaps none of the State codes.
     */
    int STATE_IDLE = 101;
    int STATE_PREVIEWING = 102;
    int STATE_PREVIEWED = 103;
    int STATE_RECORDING = 104;
    int STATE_RECORDED = 105;
    int FILTER_NONE = 0x00000000;
    int FILTER_BEAUTIFY = 0x00000010;

    /**
     * Shares the value 0x10 with FILTER_BEAUTIFY, as does FILTER_BEAUTIFY_HIGH_PERFORMANCE, so the
     * three cannot be told apart by value.
     */
    @Deprecated
    int FILTER_BEAUTIFY_WHITE = 0x00000010;

    @Deprecated
    int FILTER_BEAUTIFY_HIGH_PERFORMANCE = 0x00000010;
}
