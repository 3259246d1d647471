/*
 * Streams camera frames and microphone audio by pushing raw buffers into a native muxer. When the
 * surface appears the camera opens and gets two NV21 callback buffers. While recording, and only
 * after the muxer has called back onStart, each frame goes out as "push_video" and each audio
 * chunk as "push_audio". start() creates the encoder, registers this object as a muxer listener
 * and launches the audio thread, while stop() tears down the audio and the native muxer. pause and
 * resume only close and reopen the camera, and muxer events are forwarded to the listener the app
 * sets.
 */
package com.selvalio.live.internal.preview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.selvalio.common.logger.L;
import com.selvalio.common.util.DeviceUtils;
import com.selvalio.live.internal.AVOptions;
import com.selvalio.live.internal.error.StreamingException;
import com.selvalio.live.internal.codec.audio.AudioCaptureThread;
import com.selvalio.live.internal.codec.muxer.X264Encoder;

import java.io.IOException;
import java.util.List;

public final class CameraPreview extends BasePreview implements Camera.PreviewCallback,
        SurfaceHolder.Callback, BasePreview.EventListener, AudioCaptureThread.AudioDataCallback {
    private SurfaceHolder surfaceHolder;
    private Camera.Parameters cameraParams;
    private Camera camera;
    /**
     * Nothing in this class ever assigns this field, so the autoStart checks in surfaceCreated and
     * startCamera always pass.
     */
    private boolean autoStart = true;
    private X264Encoder recorder;
    /**
     * Set before the camera is actually opened, which blocks re-entry; stopCamera clears it even
     * if releasing the camera fails.
     */
    private boolean cameraOpen;
    private boolean recording;
    /**
     * recording decides whether frames are pushed, while stopped makes stop() run its teardown
     * only once per start().
     */
    private boolean stopped;
    private AudioCaptureThread audioThread;
    /**
     * The mode last applied to the camera; it goes back to OFF whenever the camera is closed,
     * because the reopened camera starts with the flash off.
     */
    private String currentFlashMode;
    private String pendingFlashMode;
    /**
     * Set by the muxer's onStart and cleared by its onStop; no audio or video is pushed while it
     * is false.
     */
    private boolean muxerStarted;
    private BasePreview.EventListener eventListener;

    public CameraPreview(AVOptions opts, SurfaceView preview) {
        super(opts, preview);
        // With this callback in place, surfaceCreated opens the camera by itself once the view's
        // surface exists.
        preview.getHolder().addCallback(this);
        currentFlashMode = Camera.Parameters.FLASH_MODE_OFF;
        pendingFlashMode = null;
    }

    @Override
    public void start() {
        // A second start() while recording does nothing, so only one encoder and one audio thread
        // exist at a time.
        if (recording) {
            return;
        }

        recording = true;
        // Clearing stopped means the next stop() runs the teardown again for this new session.
        stopped = false;

        recorder = new X264Encoder();
        if (recorder.muxer != null) {
            // This must be registered before recording starts so the muxer's onStart reaches this
            // class and sets muxerStarted.
            recorder.muxer.listeners.add(this);
        }
        // Options are applied and recording started only when the new encoder is not yet active.
        // On a StreamingException, stop() resets the flags and releases the muxer, and no audio
        // thread is created.
        if (!recorder.isActive()) {
            try {
                recorder.config = stream;
                recorder.startRecording();
            } catch (StreamingException e) {
                e.printStackTrace();
                stop();
                return;
            }
        }

        // The thread delivers its chunks to onAudioData, which drops them until the muxer has
        // started.
        audioThread = new AudioCaptureThread(this);
        audioThread.start();
    }

    @Override
    public void pause() {
        stopCamera();
    }

    @Override
    public void resume() {
        startCamera();
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public synchronized void stop() {
        // recording is cleared before the stopped check, so even a repeated call halts pushing at
        // once. Because the method is synchronized, like onPreviewFrame and onAudioData, no push
        // can overlap the teardown.
        recording = false;

        if (stopped) {
            return;
        }

        stopped = true;

        if (audioThread != null) {
            audioThread.interrupt();
            audioThread = null;
        }

        if (recorder != null) {

            // Stopping and releasing sit in separate try blocks, so native_release still runs when
            // native_stop throws.
            try {
                if (recorder.muxer != null) {
                    recorder.muxer.setWakeLock(false);
                    recorder.muxer.native_stop();
                }
            } catch (Exception e) {
                L.e("MediaRecorderSW", "lifecycle->" + "handle encoder stopRecording warning");
            }

            try {
                if (recorder.muxer != null) {
                    recorder.muxer.setWakeLock(false);
                    recorder.muxer.native_release();
                }
            } catch (Exception e) {
                L.e("MediaRecorderSW", "lifecycle->" + "andle encoder release warning");
            }

            recorder = null;
        }
    }

    @Override
    public void switchCamera(int cameraId) {
        // Only the back and front ids are handled; any other value leaves the camera and the
        // options unchanged.
        switch (cameraId) {
            case Camera.CameraInfo.CAMERA_FACING_BACK:
            case Camera.CameraInfo.CAMERA_FACING_FRONT: {
                // startCamera reads stream.cameraId, so it has to be updated before the reopen. If
                // no surface is present, the camera stays closed.
                stream.cameraId = cameraId;
                stopCamera();
                startCamera();

                // The encoder gets the rotation configured for the new facing, for example
                // faceFrontCameraRotateAngle after switching to the front camera.
                if (stream.cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    if (recorder != null) {
                        recorder.setRotation(stream.faceBackCameraRotateAngle);
                    }
                } else {
                    if (recorder != null) {
                        recorder.setRotation(stream.faceFrontCameraRotateAngle);
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean toggleFlash() {
        // The next mode depends on the last mode applied successfully: TORCH gives OFF, and
        // anything else, including OFF, gives TORCH.
        final String nextFlashMode = currentFlashMode.equals(Camera.Parameters.FLASH_MODE_TORCH) ?
                Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH;
        return applyFlashMode(nextFlashMode);
    }

    /**
     * Returns true only when the camera is open, it lists the mode as supported, the mode differs
     * from currentFlashMode and setParameters does not throw. Asking for the mode already in use
     * returns false.
     */
    private boolean applyFlashMode(String flashMode) {
        pendingFlashMode = flashMode;

        Camera cl = camera;
        if (cl == null) {
            L.w("MediaRecorderSW", "lifecycle->" + "camera->Ignoring requestFlash: Camera isn't available now.");
            return false;
        }

        Camera.Parameters params = cl.getParameters();

        List<String> modes = params.getSupportedFlashModes();
        L.d("MediaRecorderSW", "lifecycle->" + "camera->Trying to set flash to: " + pendingFlashMode + " modes available: " + modes);

        boolean enabled = modes != null && modes.contains(pendingFlashMode);
        if (enabled && !pendingFlashMode.equals(currentFlashMode)) {
            String requested = pendingFlashMode;
            pendingFlashMode = null;
            try {
                params.setFlashMode(requested);
                cl.setParameters(params);
                // currentFlashMode changes only after the camera has accepted the parameters, so a
                // failure leaves the toggle state as it was.
                currentFlashMode = requested;
                L.d("MediaRecorderSW", "lifecycle->" + "camera->Changed flash successfully!");
                return true;
            } catch (RuntimeException e) {
                L.d("MediaRecorderSW", "lifecycle->" + "camera->Unable to set flash" + e);
                return false;
            }
        }
        return false;
    }

    @Override
    public void setEventListener(BasePreview.EventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void setStatusListener(StatusListener statusListener) {

    }

    @Override
    public void setMuted(boolean isMuted) {
        // Affects only the audio thread now running. start() creates a new thread and does not
        // pass this value on to it.
        if (audioThread != null) {
            audioThread.muted = isMuted;
        }
    }

    @Override
    public void toggleFilter() {

    }

    @Override
    public void setFilter(int mode) {

    }

    @Override
    public void setFilterLevel(float beautify, float brighten, float denoise, float sharpen) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // The camera opens when the first surface appears. Later surfaces do not reopen it while
        // cameraOpen is still set.
        if (autoStart && !cameraOpen) {
            startCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is left open here. A null holder only stops startCamera from running until a
        // new surface arrives.
        surfaceHolder = null;
    }

    private void startCamera() {
        // The camera is not opened without a surface to draw into, or when it is already open.
        if (cameraOpen || surfaceHolder == null || !autoStart) {
            return;
        }
        cameraOpen = true;
        try {
            // Camera.open() with no argument opens the first back-facing camera, which is also the
            // only option before API level 9.
            if (stream.cameraId == Camera.CameraInfo.CAMERA_FACING_BACK || Build.VERSION.SDK_INT < 9) {
                camera = Camera.open();
            } else {
                camera = Camera.open(stream.cameraId);
            }

            // 90 is used as it stands when the per-camera info API is not available.
            int rotation = 90;
            if (DeviceUtils.hasGingerbread()) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(stream.cameraId, info);
                WindowManager windowManager = (WindowManager) stream.context.getSystemService(Context.WINDOW_SERVICE);
                int degrees = 0;
                switch (windowManager.getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                }

                // For example, a front camera with orientation 270 on a display rotated 90 gives
                // (270+90)%360=0, and then (360-0)%360=0. A back camera with orientation 90 at
                // rotation 0 gives (90-0+360)%360=90.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    rotation = (info.orientation + degrees) % 360;
                    rotation = (360 - rotation) % 360;  // compensate the mirror
                } else {
                    rotation = (info.orientation - degrees + 360) % 360;
                }
                camera.setDisplayOrientation(rotation);
            } else {
                camera.setDisplayOrientation(rotation);
            }

            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
            }

            cameraParams = camera.getParameters();
            List<String> supportedFocusMode = cameraParams.getSupportedFocusModes();
            // Continuous-picture focus is used from API 14 on and plain auto focus before that, in
            // each case only when the camera lists the mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                if (supportedFocusMode != null
                        && supportedFocusMode.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
            } else {
                if (supportedFocusMode != null
                        && supportedFocusMode.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }

            cameraParams.getSupportedPreviewSizes();

            // Frame rate and size come straight from the options. If setParameters rejects them,
            // the catch below logs the error and closes the camera.
            cameraParams.setPreviewFrameRate(stream.videoFrameRate);
            cameraParams.setPreviewSize(stream.videoCaptureWidth, stream.videoCaptureHeight);
            cameraParams.setPreviewFormat(ImageFormat.NV21);

            camera.setParameters(cameraParams);

            // NV21 uses 12 bits per pixel, so a 640x480 preview needs 640*480*12/8 = 460800 bytes
            // per buffer.
            final int bpp = ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat());
            addPreviewBuffers(camera, cameraParams.getPreviewSize().width *
                    cameraParams.getPreviewSize().height * bpp / 8);

            camera.startPreview();
            camera.cancelAutoFocus();
        } catch (Exception e) {
            L.e("MediaRecorderSW", e.getMessage());
            // Closing the camera here also clears cameraOpen, so a later resume or surfaceCreated
            // can try again.
            stopCamera();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            try {
                currentFlashMode = Camera.Parameters.FLASH_MODE_OFF;
                pendingFlashMode = null;
                // Both callbacks are detached before stopPreview and release, so no frame arrives
                // for a camera that has been released.
                camera.setPreviewCallback(null);
                camera.setPreviewCallbackWithBuffer(null);
                camera.stopPreview();

                camera.release();
                camera = null;
            } catch (Exception e) {
                L.d("MediaRecorderSW", e.toString());
            }
        }
        cameraOpen = false;
    }

    private void addPreviewBuffers(@NonNull Camera cam, int bufferSize) {
        // Two buffers let the camera fill one while the other is being pushed. A buffer that is
        // never handed back with addCallbackBuffer leaves the camera with fewer buffers to fill.
        cam.setPreviewCallbackWithBuffer(null);
        for (int i = 0; i < 2; ++i) {
            cam.addCallbackBuffer(new byte[bufferSize]);
        }
        cam.setPreviewCallbackWithBuffer(this);
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        if (recording) {
            if (recorder != null && recorder.isActive() && muxerStarted) {
                // The timestamp is wall-clock milliseconds taken when the frame arrives, the same
                // clock onAudioData uses.
                recorder.muxer.setBinaryOption("push_video", data, System.currentTimeMillis());
            }
            if (camera == null)
                return;
        }
        // The buffer goes back into the camera's queue whether or not it was pushed, so preview
        // frames keep flowing when not recording.
        camera.addCallbackBuffer(data);
    }

    @Override
    public synchronized void onAudioData(byte[] data) {
        if (recording) {
            if (recorder != null && muxerStarted && recorder.isActive()) {
                recorder.muxer.setBinaryOption("push_audio", data, System.currentTimeMillis());
            }
        }
    }

    @Override
    public void onStart() {
        // Called by the muxer through the listener registered in start(). From here on, frames and
        // audio are pushed.
        muxerStarted = true;
        if (eventListener != null) {
            eventListener.onStart();
        }
    }

    @Override
    public void onStop(int extra) {
        muxerStarted = false;
        if (eventListener != null) {
            eventListener.onStop(extra);
        }
    }

    @Override
    public void onError(int errorCode) {
        if (eventListener != null) {
            eventListener.onError(errorCode);
        }
    }

    @Override
    public void onResume() {
        if (eventListener != null) {
            eventListener.onResume();
        }
    }

    @Override
    public void onProgress(int duration) {
        if (eventListener != null) {
            eventListener.onProgress(duration);
        }
    }

    @Override
    public void onPause() {
        if (eventListener != null) {
            eventListener.onPause();
        }
    }
}
