/*
 * Wraps one android.hardware.Camera for the live stream. open() releases any earlier camera, opens
 * the given id, sets continuous-picture focus when supported, sets the configured preview size and
 * a chosen picture size, then notifies every registered CameraListener. release() stops the
 * preview, frees the camera, resets the flash state and notifies the listeners, and requestFlash()
 * changes the flash mode of the open camera. An int state follows the open and close cycle, and
 * isOpened() is true only after open() has fully succeeded.
 */
package com.selvalio.live.internal.camera;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.selvalio.common.logger.L;
import com.selvalio.live.internal.AVOptions;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public final class CameraProxy {
    private static String TAG = "UEasyStreaming";
    private AVOptions options;
    /**
     * Last flash mode applied: it starts as "off" and goes back to "off" on release, and the
     * renderer's toggleTorch reads it to pick the next mode.
     */
    public String flashMode;
    private String pendingFlashMode;
    private int cameraId;
    /**
     * Holds one of the STATE_ constants below; only STATE_OPENED makes isOpened() return true.
     */
    private int state;
    public Camera camera;
    public Camera.CameraInfo cameraInfo;
    /**
     * A copy-on-write set, so listeners can be added while open() or release() iterate it; adding
     * the same listener twice has no effect.
     */
    public final CopyOnWriteArraySet<CameraListener> listeners;

    public interface CameraListener {
        public abstract void onCameraOpened();

        public abstract void onCameraOpenFailed();

        public abstract void onCameraReleased();
    }

    private static int STATE_INIT = 1;
    private static int STATE_OPENING = 2;
    private static int STATE_OPENED = 3;
    private static int STATE_CLOSING = 4;
    private static int STATE_CLOSED = 5;
    private static int STATE_ERROR = 6;

    public CameraProxy(AVOptions options) {
        this.cameraInfo = new Camera.CameraInfo();
        this.state = STATE_INIT;
        if (options == null) {
            throw new IllegalArgumentException("CameraProxy init error: avoptions is null.");
        } else {
            this.listeners = new CopyOnWriteArraySet<CameraListener>();
            this.options = options;
            this.flashMode = "off";
            this.pendingFlashMode = null;
        }
    }

    /**
     * Returns true only when every step succeeds. Any exception, such as Camera.open throwing a
     * RuntimeException for a busy or invalid id, notifies onCameraOpenFailed, leaves state at
     * STATE_ERROR and returns false.
     */
    public final boolean open(int cameraId) {
        boolean result = false;
        try {
            // Releasing first means a repeated open() never keeps the earlier camera held; with no
            // camera this does nothing.
            this.release();
            this.state = STATE_INIT;
            this.state = STATE_OPENING;
            this.camera = Camera.open(cameraId);
            this.cameraId = cameraId;
            Camera.getCameraInfo(this.cameraId, cameraInfo);
            Camera.Parameters cameraParameters = camera.getParameters();

            List<String> supportedFocusModes = cameraParameters.getSupportedFocusModes();

            // Continuous-picture focus is used only when the device lists it; otherwise the camera
            // keeps its default focus mode.
            if (supportedFocusModes.contains("continuous-picture")) {
                cameraParameters.setFocusMode("continuous-picture");
            }

            Point previewSize = new Point(options.videoCaptureWidth, options.videoCaptureHeight);//目标分辨率
            Point validPreviewSize;
            if (camera != null) {
                validPreviewSize = new Point(options.videoCaptureWidth, options.videoCaptureHeight);
                //迭代所有的分辨率
                for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
                    // Stops at the first supported preview size whose width and height both equal
                    // the requested capture size.
                    if (size.width == previewSize.x && size.height == previewSize.y) {
                        validPreviewSize = previewSize;
                        break;
                    }
                }
            } else {
                validPreviewSize = null;
            }
            cameraParameters.setPreviewSize(validPreviewSize.x, validPreviewSize.y);
            Point pictureSize = getPictureSize();
            cameraParameters.setPictureSize(pictureSize.x, pictureSize.y);
            camera.setParameters(cameraParameters);


            // Listeners run before state becomes STATE_OPENED, so isOpened() still returns false
            // inside onCameraOpened.
            for (CameraListener listener : this.listeners) {
                listener.onCameraOpened();
            }
            state = STATE_OPENED;
            result = true;
            return result;
        } catch (Exception e) {
            for (CameraListener listener : this.listeners) {
                listener.onCameraOpenFailed();
            }
            state = STATE_ERROR;
        }
        return result;
    }


    /**
     * Does nothing, and leaves state unchanged, when no camera is held. The callbacks are cleared
     * and the preview is stopped before Camera.release is called.
     */
    public final void release() {
        if (camera != null) {
            this.state = STATE_CLOSING;
            final Camera camera = this.camera;
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            // With flash back at "off", a later toggleTorch requests "torch" on the next camera.
            this.flashMode = "off";
            this.pendingFlashMode = null;
            this.camera = null;
            for (CameraListener listener : this.listeners) {
                listener.onCameraReleased();
            }
            this.state = STATE_CLOSED;
        }
    }

    public final boolean isOpened() {
        return this.state == STATE_OPENED;
    }

    @TargetApi(11)
    public final void startPreview(SurfaceTexture renderSurface, Camera.PreviewCallback previewCallback) {
        try {
            camera.setPreviewTexture(renderSurface);
            camera.setPreviewCallback(null);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks 4608x3456 if the camera lists it, otherwise the listed size with the greatest width,
     * the first one winning on equal widths. Example: sizes 4000x3000 then 4608x3456 give
     * 4608x3456; sizes 1920x1080 then 1280x720 give 1920x1080; an empty list gives 0x0, and no
     * camera gives null.
     */
    private Point getPictureSize() {
        Point preferredSize = new Point(4608, 3456);
        if (camera != null) {
            Point pictureSize = new Point(0, 0);
            for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
                if (size.width == preferredSize.x && size.height == preferredSize.y) {
                    pictureSize = preferredSize;
                    break;
                }
                if (pictureSize.x < size.width) {
                    pictureSize.x = size.width;
                    pictureSize.y = size.height;
                }
            }
            return pictureSize;
        } else {
            return null;
        }
    }

    /**
     * Stores the request, then applies it only if a camera is open, lists the mode, and the mode
     * differs from flashMode. Example: with flashMode "off", requesting "torch" on a camera that
     * supports [off, torch] sets flashMode to "torch" and returns true; requesting "torch" again
     * returns false and changes nothing.
     */
    public final boolean requestFlash(String pendingFlashMode) {
        this.pendingFlashMode = pendingFlashMode;
        if (camera == null) {
            L.w(TAG, "lifecycle->camera->Ignoring requestFlash: Camera isn't available now.");
            return false;
        } else {
            Camera.Parameters cameraParameters = camera.getParameters();
            List<String> supportedFlashModes = cameraParameters.getSupportedFlashModes();
            L.d(TAG, "lifecycle->camera->Trying to set flash to: " + this.pendingFlashMode + " modes available: " + supportedFlashModes);
            if (supportedFlashModes != null && supportedFlashModes.contains(this.pendingFlashMode) && !this.pendingFlashMode.equals(this.flashMode)) {
                String requested = this.pendingFlashMode;
                this.pendingFlashMode = null;
                try {
                    cameraParameters.setFlashMode(requested);
                    camera.setParameters(cameraParameters);
                    this.flashMode = requested;
                    L.d(TAG, "lifecycle->camera->Changed flash successfully!");
                    return true;
                } catch (RuntimeException e) {
                    L.d(TAG, "lifecycle->camera->Unable to set flash" + e);
                    return false;
                }
            } else {
                return false;
            }
        }
    }
}
