/*
 * Hands preview, camera, flash and filter work to a GL camera renderer that draws into the given
 * view. start builds a stream encoder, moves it from idle to started and then turns on encoding in
 * the renderer; stop sends a message to the encoder's handler and turns encoding off. Event
 * listeners go to the renderer, while status listeners and muting go to the encoder, which exists
 * only between start and stop.
 */
package com.selvalio.live.internal.preview;

import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import com.selvalio.common.logger.L;
import com.selvalio.live.internal.AVOptions;
import com.selvalio.live.internal.api.EasyStreaming;
import com.selvalio.live.internal.preview.gl.encoder.StreamEncoder;
import com.selvalio.live.internal.display.CameraRenderer;
import com.selvalio.live.internal.display.VideoEncoder;

public final class GlPreview extends BasePreview {
    private CameraRenderer glRenderer;
    private StreamEncoder encoder;

    public GlPreview(AVOptions opts, SurfaceView preview) {
        super(opts, preview);
        // The view must be a GLSurfaceView; the cast throws ClassCastException for any other
        // SurfaceView.
        glRenderer = new CameraRenderer((GLSurfaceView) preview, opts);
    }

    @Override
    public void start() {
        // A failed encoder setup is only logged, and the renderer does not get encoding turned on.
        try {
            initEncoder();
        } catch (Exception e) {
            L.d("UEasyStreaming", e.toString());
            return;
        }
        if (glRenderer != null) {
            glRenderer.enableEncoding(true);
        }
    }

    @Override
    public void pause() {
        if (glRenderer != null) {
            glRenderer.onPause();
        }
    }

    @Override
    public void resume() {
        if (glRenderer != null) {
            glRenderer.onResume();
        }
    }

    @Override
    public void release() {
        if (glRenderer != null) {
            // The renderer is paused before its camera proxy and the shared VideoEncoder are
            // released. Setting it to null afterwards turns every later call on this preview into
            // a no-op.
            glRenderer.onPause();
            if (glRenderer.cameraProxy != null) {
                glRenderer.cameraProxy.release();
            }
            if (glRenderer.encoder != null) {
                VideoEncoder.release();
            }
            glRenderer = null;
        }
    }

    @Override
    public void stop() {
        if (encoder != null) {
            // The message is sent only while the encoder is encoding and has a handler, but the
            // reference is dropped either way.
            if (encoder.encoding && encoder.handler != null) {
                encoder.handler.obtainMessage(2).sendToTarget();
            }

            encoder = null;
        }

        if (glRenderer != null) {
            glRenderer.enableEncoding(false);
        }
    }

    @Override
    public void switchCamera(int cameraId) {
        if (glRenderer != null) {
            glRenderer.switchCamera(cameraId);
        }
    }

    @Override
    public boolean toggleFlash() {
        if (glRenderer != null)
            return glRenderer.toggleTorch();
        return false;
    }

    private void initEncoder() {
        // Any exception thrown here propagates to start(). If the new encoder is not idle, none of
        // the steps below run, yet start() still turns on encoding in the renderer.
        encoder = new StreamEncoder(stream);
        // Bring a freshly created encoder from idle into the running state
        if (encoder.state == encoder.idleState) {
            // The steps go in this order: the preparing state is reported before prepare(), the
            // encoding flag is set before startEncoding(), and the started state is reported last.
            encoder.notifyState(encoder.preparingState);
            encoder.prepare();
            encoder.encoding = true;
            encoder.startEncoding();
            encoder.notifyState(encoder.startedState);
            encoder.onStarted();
        }
    }

    @Override
    public void setEventListener(EventListener eventListener) {
        if (glRenderer != null) {
            glRenderer.listeners.add(eventListener);
        }
    }

    @Override
    public void setStatusListener(StatusListener statusListener) {
        // A listener passed before start() or after stop() is dropped, and an encoder made by a
        // later start() does not get listeners added earlier.
        if (encoder != null) {
            encoder.statusListeners.add(statusListener);
        }
    }

    @Override
    public void setMuted(boolean isMuted) {
        // Like status listeners, this applies only to the current encoder. A new encoder from a
        // later start() does not get this value.
        if (encoder != null) {
            encoder.muted = isMuted;
        }
    }

    @Override
    public void toggleFilter() {
        if (glRenderer != null) {
            // Alternates between FILTER_NONE and the renderer's lastBeautyMode.
            if (glRenderer.beautyMode == EasyStreaming.FILTER_NONE) {
                glRenderer.setBeautyMode(glRenderer.lastBeautyMode);
            } else {
                glRenderer.setBeautyMode(EasyStreaming.FILTER_NONE);
            }
        }
    }

    @Override
    public void setFilter(int mode) {
        if (glRenderer != null) {
            glRenderer.setBeautyMode(mode);
        }
    }

    @Override
    public void setFilterLevel(float beautify, float brighten, float denoise, float sharpen) {
        if (glRenderer != null) {
            glRenderer.setBeautyLevel(beautify, brighten, denoise, sharpen);
        }
    }
}
