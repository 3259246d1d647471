/*
 * Declares the shared control surface for a capture preview: camera switching, the start, stop,
 * pause, resume and release lifecycle, flash, mute and filter settings. It also declares two
 * callback interfaces, one for streaming events and one for status changes. Subclasses get the
 * shared options at construction, and that object stays readable through a protected field.
 */
package com.selvalio.live.internal.preview;

import android.view.SurfaceView;

import com.selvalio.live.internal.AVOptions;

public abstract class BasePreview {
    protected AVOptions stream;

    /**
     * The SurfaceView is accepted but not kept here, so a subclass that needs it must use it in
     * its own constructor.
     */
    public BasePreview(AVOptions opts, SurfaceView preview) {
        this.stream = opts;
    }

    public abstract void switchCamera(int cameraId);

    public abstract void start();

    public abstract void stop();

    public abstract void pause();

    public abstract void resume();

    public abstract void release();

    public abstract void setEventListener(EventListener eventListener);

    public abstract void setStatusListener(StatusListener statusListener);

    public abstract boolean toggleFlash();

    public abstract void setMuted(boolean isMuted);

    public abstract void toggleFilter();

    public abstract void setFilter(int mode);

    public abstract void setFilterLevel(float beautify, float brighten, float denoise, float sharpen);

    public interface EventListener {
        void onStart();

        void onStop(int reason);

        void onError(int errorCode);

        void onResume();

        void onProgress(int duration);

        void onPause();
    }

    public interface StatusListener {
        void onOpen();

        void onClose();

        void onState(int state);
    }
}
