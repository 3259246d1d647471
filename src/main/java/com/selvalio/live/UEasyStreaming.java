/*
 * Public streaming entry point that extends EasyStreamingImpl. Every override is declared final
 * and forwards unchanged to the superclass. Callers get the recording, camera, filter, listener,
 * mute and lifecycle calls of the implementation with no added behavior. The class itself is
 * final, so nothing can override these calls further. The three constructors and
 * setAspectWithStreamingProfile are deprecated, and Factory.newInstance builds an instance from a
 * UStreamingProfile.
 */
package com.selvalio.live;

import android.content.Context;
import android.support.annotation.NonNull;

import com.selvalio.live.internal.api.EasyStreaming;
import com.selvalio.live.internal.api.EasyStreamingImpl;
import com.selvalio.live.widget.UAspectFrameLayout;

public final class UEasyStreaming extends EasyStreamingImpl {
    public static final String TAG = "UEasyStreaming";

    @Deprecated
    public UEasyStreaming(@NonNull Context context) {
        super(context);
    }

    @Deprecated
    public UEasyStreaming(@NonNull Context context, @NonNull EasyStreaming.UEncodingType encodingType) {
        super(context, encodingType);
    }

    @Deprecated
    public UEasyStreaming(UStreamingProfile streamingProfile) {
        super(streamingProfile);
    }

    @Override
    @Deprecated
    public final void setAspectWithStreamingProfile(@NonNull UAspectFrameLayout aspectFrameLayout, @NonNull UStreamingProfile streamingProfile) {
        super.setAspectWithStreamingProfile(aspectFrameLayout, streamingProfile);
    }

    @Override
    public final void startRecording() {
        super.startRecording();
    }

    @Override
    public final void restart() {
        super.restart();
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final void reset(UStreamingProfile streamingProfile) {
        super.reset(streamingProfile);
    }

    @Override
    public final void stopRecording() {
        super.stopRecording();
    }

    /**
     * onResume, onPause and onDestroy pass straight to the superclass, with no extra ordering or
     * checks added here, so their behavior comes entirely from EasyStreamingImpl.
     */
    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final boolean isRecording() {
        return super.isRecording();
    }

    @Override
    public final void switchCamera() {
        super.switchCamera();
    }

    /**
     * Overloads the no-argument switchCamera with an explicit camera id, which is passed through
     * as given.
     */
    @Override
    public final void switchCamera(int cameraID) {
        super.switchCamera(cameraID);
    }

    @Override
    public final boolean toggleFlashMode() {
        return super.toggleFlashMode();
    }

    @Override
    public final void toggleFilter() {
        super.toggleFilter();
    }


    @Override
    public final void addListener(EasyStreaming.UStreamingStateListener l) {
        super.addListener(l);
    }

    @Override
    public final void removeListener(EasyStreaming.UStreamingStateListener l) {
        super.removeListener(l);
    }

    @Override
    public final void applyFilter(int filterCode) {
        super.applyFilter(filterCode);
    }

    /**
     * The four levels are forwarded in the same order, beautify, brighten, denoise, sharpen, with
     * no range checks at this layer.
     */
    @Override
    public final void applyFilterLevel(float beautify, float brighten, float denoise, float sharpen) {
        super.applyFilterLevel(beautify,brighten,denoise,sharpen);
    }

    @Override
    @Deprecated
    public final void setStreamingStateListener(EasyStreaming.UStreamingStateListener l) {
        // Deprecated setter kept alongside addListener and removeListener. All three go directly
        // to the superclass.
        super.setStreamingStateListener(l);
    }

    @Override
    public final int getNetworkUnstableStats() {
        return super.getNetworkUnstableStats();
    }

    @Override
    public final void mute(boolean mute) {
        super.mute(mute);
    }

    public static class Factory {
        /**
         * Builds through the deprecated profile constructor, so factory callers do not name that
         * constructor themselves.
         */
        public static UEasyStreaming newInstance(UStreamingProfile profile) {
            return new UEasyStreaming(profile);
        }
    }
}
