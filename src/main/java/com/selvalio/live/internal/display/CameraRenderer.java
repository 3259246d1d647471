/*
 * Renders the camera preview into a GLSurfaceView and passes the same frames to a VideoEncoder
 * that runs on its own thread. onResume opens the CameraProxy, and onSurfaceChanged calls
 * updateCameraRotation, which creates the external OES texture and SurfaceTexture, sets the flips
 * and texture coordinates, and starts the preview. Each camera frame requests a render.
 * onDrawFrame then latches the frame, steps the encoder status, draws through the
 * OffscreenRenderer and the optional filter, and posts the texture and timestamp to the encoder's
 * handler. Filter swaps are queued onto the GL thread, while pause, resume and camera switching
 * release and reopen the camera directly from the caller.
 */
package com.selvalio.live.internal.display;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.selvalio.common.logger.L;
import com.selvalio.live.internal.AVOptions;
import com.selvalio.live.internal.api.EasyStreaming;
import com.selvalio.live.internal.media.video.display.filter.gl.OffscreenRenderer;
import com.selvalio.live.internal.media.video.display.filter.gl.image.FilterBase;
import com.selvalio.live.internal.media.video.display.filter.factory.FilterFactory;
import com.selvalio.live.internal.media.video.display.filter.util.GlHelper;
import com.selvalio.live.internal.media.video.display.filter.factory.FilterType;
import com.selvalio.live.internal.media.video.display.gles.Rotation;
import com.selvalio.live.internal.media.video.display.gles.TextureCoords;
import com.selvalio.live.internal.camera.CameraProxy;
import com.selvalio.live.internal.camera.CameraProxy.CameraListener;
import com.selvalio.live.internal.encoder.beauty.BeautyFilter;
import com.selvalio.live.internal.preview.BasePreview;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as the GL renderer, as a camera listener whose callbacks only log, and as the filter
 * callback that loads the stored beauty levels into each newly initialised BeautyFilter.
 */
public final class CameraRenderer implements GLSurfaceView.Renderer, CameraProxy.CameraListener, FilterBase.FilterCallback {

    private static String TAG = "UEasyStreaming";

    /**
     * paused makes onSurfaceCreated and onDrawFrame return early. previewing is set by
     * onSurfaceChanged and cleared by onPause, and onDrawFrame draws only while it is true.
     */
    private boolean paused = false;
    private boolean previewing = false;

    protected Context context;
    protected GLSurfaceView glSurfaceView;
    private SurfaceTexture surfaceTexture;
    /**
     * -1 means no OES texture exists yet; updateCameraRotation creates it once, and the same
     * texture and SurfaceTexture are reused across camera switches.
     */
    private int textureId = -1;
    private int previewWidth;
    private int previewHeight;

    /**
     * lastBeautyMode remembers the last mode other than FILTER_NONE; beautyMode is the mode
     * currently applied.
     */
    public int lastBeautyMode;
    public int beautyMode;

    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * encodingWanted is what the caller asked for. encoderStatus is the encoder's step as
     * onDrawFrame sees it: 0 not started, 1 started, 2 started but needing the current EGL context
     * after a surface change, and -1 until enableEncoding or onSurfaceChanged sets it.
     */
    private boolean encodingWanted;
    private int encoderStatus;

    private long lastSurfaceTime;

    protected OffscreenRenderer offscreenRenderer;

    protected FilterBase currentFilter;
    public VideoEncoder encoder;

    public CameraProxy cameraProxy;
    public AVOptions options;

    private float[] transformMatrix;

    // 滤镜参数
    private static int[][] presetLevels = new int[][]
            {
                    {100, 100, 15, 15},
                    {80, 90, 20, 20},
                    {60, 80, 25, 25},
                    {40, 70, 39, 30},
                    {32, 62, 40, 35}
            };

    /**
     * The defaults come from row 2 of presetLevels: beautify 60, brighten 80, denoise 25, sharpen
     * 25. These fields are static, so setBeautyLevel on any renderer changes the levels that later
     * filters and encoders pick up.
     */
    private static float beautifyLevel = presetLevels[2][0];
    private static float brightenLevel = presetLevels[2][1];
    private static float denoiseLevel = presetLevels[2][2];
    private static float sharpenLevel = presetLevels[2][3];


    private FloatBuffer vertexBuffer;
    private FloatBuffer textureCoordBuffer;
    private VideoEncoder.StartParams encoderConfig;

    @Override
    public final void onCameraOpened() {
        L.d(TAG, "lifecycle->camera->open successed");
    }

    @Override
    public final void onCameraOpenFailed() {
        L.d(TAG, "lifecycle->camera->open failed");
    }

    @Override
    public final void onCameraReleased() {
        L.d(TAG, "lifecycle->camera->released");
    }


    /**
     * Registers itself with a new CameraProxy but does not open it; onResume does that. In
     * when-dirty render mode a frame is drawn only when requestRender is called, as
     * FrameAvailableListener does for each camera frame.
     */
    public CameraRenderer(GLSurfaceView glSurfaceView, AVOptions options) {
        this.lastBeautyMode = EasyStreaming.FILTER_BEAUTIFY;
        this.beautyMode = EasyStreaming.FILTER_NONE;
        this.STATE_NORMAL = 1;
        this.STATE_SWITCHING = 2;
        this.STATE_SWITCHED = 3;
        this.state = this.STATE_NORMAL;
        this.transformMatrix = new float[16];
        cameraProxy = new CameraProxy(options);
        cameraProxy.listeners.add(this);
        this.listeners = new CopyOnWriteArraySet<>();
        this.encoderStatus = -1;
        this.encodingWanted = false;
        this.glSurfaceView = glSurfaceView;
        // GLSurfaceView needs the client version set before setRenderer, and the render mode set
        // after it.
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setRenderer(this);
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // The 32 bytes hold 8 floats, that is four x,y pairs. Native byte order lets GL read the
        // floats, and put() throws BufferOverflowException if a coordinate array holds more than 8
        // values.
        this.vertexBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.vertexBuffer.put(TextureCoords.VERTEX_COORDS).position(0);
        this.textureCoordBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.textureCoordBuffer.put(TextureCoords.TEXTURE_COORDS).position(0);
        this.options = options;
    }

    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        L.d(TAG, "lifecycle->CameraDisplay->onSurfaceCreated");
        if (paused) {
            return;
        }
        GLES20.glDisable(GL10.GL_DITHER);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glEnable(GL10.GL_CULL_FACE);
        GLES20.glEnable(GL10.GL_DEPTH_TEST);

        GlHelper.setup(gl);
    }

    /**
     * Runs on the GL thread. An encoder that is already encoding gets status 2, so the next frame
     * sends it message 4 with the current EGL context; otherwise status 0 lets the next frame
     * start it if encoding is wanted. With no encoder, encodingWanted is cleared.
     */
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        L.d(TAG, "lifecycle->CameraDisplay->onSurfaceChanged && mSurfaceWidth = " + width
                + " mSurfaceHeight = " + height);
        lastSurfaceTime = System.currentTimeMillis();
        if (this.encoder != null) {
            if (this.encoder.isEncoding()) {
                this.encoderStatus = 2;
            } else {
                this.encoderStatus = 0;
            }
        } else {
            this.encodingWanted = false;
            this.encoderStatus = 0;
        }
        updateCameraRotation();
        this.surfaceHeight = height;
        this.surfaceWidth = width;
        GLES20.glViewport(0, 0, this.surfaceWidth, this.surfaceHeight);
        if (this.offscreenRenderer != null) {
            this.offscreenRenderer.setSurfaceSize(this.surfaceWidth, this.surfaceHeight);
            this.offscreenRenderer.setPreviewSize(this.previewWidth, this.previewHeight);
        }


        if (this.currentFilter != null) {
            this.currentFilter.onDisplaySizeChanged(this.previewWidth, this.previewHeight);
        }
        this.previewing = true;
    }

    /**
     * The camera-dependent work runs only while a camera is open; the beauty mode and offscreen
     * renderer setup after that block run in every case.
     */
    private void updateCameraRotation() {
        L.d(TAG, "lifecycle->camera->handleCameraStart->rotation->display->isLandspace = " + options.isLandscape());
        L.d(TAG, "lifecycle->camera->handleCameraStart->rotation->display->face front rotation =  " + options.faceFrontCameraRotateAngle);
        L.d(TAG, "lifecycle->camera->handleCameraStart->rotation->display->face back rotation =  " + options.faceBackCameraRotateAngle);
        if (cameraProxy.camera != null && cameraProxy.isOpened()) {
            // Capture flip mirrors the front camera horizontally and flips the back camera
            // vertically. Output flip is none for the front camera in landscape, both axes for the
            // front camera in portrait, and a copy of the capture flip for the back camera.
            // Example: the back camera gives flipVertical true and flipHorizontal false for both.
            if (options.isFrontCamera()) {
                options.captureFlipInfo.flipHorizontal = true;
                options.captureFlipInfo.flipVertical = false;
            } else {
                options.captureFlipInfo.flipHorizontal = false;
                options.captureFlipInfo.flipVertical = true;
            }

            if (options.isFrontCamera()) {
                if (options.isLandscape()) {
                    options.outputFlipInfo.flipVertical = false;
                    options.outputFlipInfo.flipHorizontal = false;
                } else {
                    options.outputFlipInfo.flipHorizontal = true;
                    options.outputFlipInfo.flipVertical = true;
                }
            } else {
                options.outputFlipInfo.flipHorizontal = options.captureFlipInfo.flipHorizontal;
                options.outputFlipInfo.flipVertical = options.captureFlipInfo.flipVertical;
            }
            L.d(TAG, "lifecycle->camera->handleCameraStart->rotation->display->isCaptureFlipHorizontal =  " + options.captureFlipInfo.flipHorizontal
                    + ",isCaptureFlipVertical = " + options.captureFlipInfo.flipVertical);

            if (options.isFrontCamera()) {
                adjustTextureCoords(options.faceFrontCameraRotateAngle, options.captureFlipInfo.flipHorizontal, options.captureFlipInfo.flipVertical);
            } else {
                adjustTextureCoords(options.faceBackCameraRotateAngle, options.captureFlipInfo.flipHorizontal, options.captureFlipInfo.flipVertical);
            }

            // A SurfaceTexture writes camera frames into an external OES texture; linear filtering
            // and clamp-to-edge are set once, when it is created.
            if (this.textureId == -1) {
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
                GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                this.textureId = textures[0];
                this.surfaceTexture = new SurfaceTexture(this.textureId);
                this.surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener());
            }

            // The preview size is read back from the camera, and the options capture size is used
            // only when no parameters are available.
            Camera.Size size = null;
            if (cameraProxy.camera == null) {
                size = null;
            } else {
                if (cameraProxy.camera.getParameters() == null) {
                    size = null;
                } else {
                    size = cameraProxy.camera.getParameters().getPreviewSize();
                }
            }
            if (size != null) {
                this.previewWidth = size.width;
                this.previewHeight = size.height;
            } else {
                previewWidth = this.options.videoCaptureWidth;
                previewHeight = this.options.videoCaptureHeight;
            }
            // The callback argument is null, so frames reach the renderer only through the
            // SurfaceTexture.
            this.cameraProxy.startPreview(this.surfaceTexture, null);
        }
        // Re-applies the current mode, which queues a filter rebuild on the GL thread; any
        // beautyMode other than FILTER_NONE is treated as FILTER_BEAUTIFY.
        if (this.beautyMode == EasyStreaming.FILTER_NONE) {
            setBeautyMode(EasyStreaming.FILTER_NONE);
        } else {
            setBeautyMode(EasyStreaming.FILTER_BEAUTIFY);
        }
        if (this.offscreenRenderer == null) {
            this.offscreenRenderer = new OffscreenRenderer(null);
        }
        if (this.offscreenRenderer != null && !this.offscreenRenderer.isInitialized()) {
            this.offscreenRenderer.init();
        }
    }

    /**
     * Draws nothing during a camera switch, while paused, before onSurfaceChanged, or when the
     * camera, the offscreen renderer or the SurfaceTexture is missing.
     */
    @TargetApi(17)
    public final void onDrawFrame(GL10 gl) {
        if (this.state == this.STATE_SWITCHING) {
            L.d(TAG, "lifecycle->display->hw->onDrameFrame ignore CAMERA_SWITCHING");
            return;
        } else {
            if (paused) {
                return;
            } else {
                if (!this.previewing) {
                    return;
                } else if (this.cameraProxy.camera == null) {
                    return;
                } else if (this.offscreenRenderer == null) {
                    return;
                } else if (this.surfaceTexture == null) {
                    return;
                } else {
                    this.lastSurfaceTime = System.currentTimeMillis();
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    // Must run with the GL context current; it makes the newest camera frame the
                    // content of the OES texture.
                    surfaceTexture.updateTexImage();

                    if (this.encoder != null) {
                        if (this.encodingWanted) {
                            switch (this.encoderStatus) {
                                // Status 0 with encoding wanted: captures the current EGL context
                                // in new StartParams, starts the encoder thread under
                                // encoder.lock, waits until encoder.running is true, then sends
                                // message 0 with the parameters. If encoding was already true, no
                                // thread starts and no message is sent, but status still becomes
                                // 1.
                                case 0: {
                                    this.encoderConfig = new VideoEncoder.StartParams(this.options, EGL14.eglGetCurrentContext());
                                    VideoEncoder encoder = this.encoder;
                                    encoder.previewWidth = this.previewWidth;
                                    encoder.previewHeight = this.previewHeight;
                                    L.d(VideoEncoder.TAG, "Encoder: startRecording()");
                                    boolean alreadyStarted = false;
                                    synchronized (encoder.lock) {
                                        if (encoder.encoding) {
                                            Log.w(VideoEncoder.TAG, "Encoder thread already running");
                                            alreadyStarted = true;
                                        } else {
                                            encoder.encoding = true;
                                            new Thread(encoder, "TextureMovieEncoder").start();
                                            // wait until the encoder thread is up
                                            while (!encoder.running) {
                                                try {
                                                    encoder.lock.wait();
                                                } catch (InterruptedException e) {
                                                }
                                            }
                                        }
                                    }
                                    if (!alreadyStarted && encoder.handler != null) {
                                        encoder.handler.sendMessage(encoder.handler.obtainMessage(0, this.encoderConfig));
                                    }
                                    this.encoderStatus = 1;
                                    break;
                                }
                                case 1:
                                    break;
                                // Status 2, set by onSurfaceChanged for a running encoder: message
                                // 4 hands over the current EGL context, and status returns to 1.
                                case 2:
                                    VideoEncoder encoder = this.encoder;
                                    EGLContext currentContext = EGL14.eglGetCurrentContext();
                                    if (encoder.handler != null) {
                                        encoder.handler.sendMessage(encoder.handler.obtainMessage(4, currentContext));
                                    }
                                    this.encoderStatus = 1;
                                    break;
                                // Any other status, including the initial -1, throws.
                                default:
                                    throw new RuntimeException("unknown status " + this.encoderStatus);
                            }
                        } else {
                            // Encoding not wanted: a started encoder (status 1 or 2) is stopped
                            // and status drops to 0, while status 0 needs nothing.
                            switch (this.encoderStatus) {
                                case 0:
                                    break;
                                case 1:
                                case 2:
                                    this.encoder.stop();
                                    this.encoderStatus = 0;
                                    break;
                                default:
                                    throw new RuntimeException("unknown status " + this.encoderStatus);
                            }
                        }
                    }

                    this.surfaceTexture.getTransformMatrix(this.transformMatrix);
                    OffscreenRenderer renderer = this.offscreenRenderer;
                    renderer.mvpMatrix = this.transformMatrix;
                    int textureId = this.textureId;
                    // Without a filter, the OES texture is drawn directly. With one,
                    // renderToTexture returns the texture id that the filter draws, and that id is
                    // also what message 3 sends to the encoder.
                    if ((this.cameraProxy != null) && this.cameraProxy.isOpened()) {
                        if (this.currentFilter == null) {
                            renderer.onDraw(this.textureId, vertexBuffer, textureCoordBuffer);
                        } else {
                            textureId = renderer.renderToTexture(this.textureId);
                            currentFilter.onDraw(textureId, vertexBuffer, textureCoordBuffer);
                        }
                        if (this.encoder != null) {
                            if (this.surfaceTexture != null) {
                                VideoEncoder encoder = this.encoder;
                                boolean running;
                                synchronized (encoder.lock) {
                                    running = encoder.running;
                                }
                                // Message 3 with the drawn texture id is sent only while the
                                // encoder is running and the thread behind its handler's looper is
                                // alive.
                                if (running) {
                                    if (encoder.handler != null && encoder.handler.getLooper() != null &&
                                            encoder.handler.getLooper().getThread() != null &&
                                            encoder.handler.getLooper().getThread().isAlive()) {
                                        encoder.handler.sendMessage(
                                                encoder.handler.obtainMessage(3, textureId, 0, null));
                                    }
                                }
                                synchronized (encoder.lock) {
                                    if (!encoder.running) {
                                        return;
                                    }
                                }
                                // A fresh array is used because it travels to the encoder thread
                                // inside the message, while this.transformMatrix is overwritten on
                                // every frame.
                                float[] transformMatrix = new float[16];
                                surfaceTexture.getTransformMatrix(transformMatrix);
                                long timeStamp = surfaceTexture.getTimestamp();
                                if (timeStamp == 0L) {
                                    Log.w(VideoEncoder.TAG, "HEY: got SurfaceTexture with timestamp of zero");
                                    return;
                                }
                                // The 64-bit timestamp is split into a high int (timeStamp >> 32)
                                // and a low int. Example: 0x100000005 sends 1 and 5, which can be
                                // rebuilt as (high << 32) | (low & 0xFFFFFFFFL).
                                encoder.handler.sendMessage(encoder.handler.obtainMessage(2,
                                        (int) (timeStamp >> 32), (int) timeStamp, transformMatrix));
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rewrites the texture coordinates in place: clear() resets position and limit, put writes the
     * rotated and flipped coordinates, and position(0) rewinds so GL reads from the start. display
     * is an angle in degrees, turned into a Rotation.
     */
    private void adjustTextureCoords(final int display, final boolean flipHorizontal, final boolean flipVertical) {
        L.d(TAG, "lifecycle->rotation->adjust when display = "
                + display + " flipHorizontal:" + flipHorizontal + " flipVertical:" + flipVertical
        );

        float[] textureCords = TextureCoords.getRotatedCoords(Rotation.fromDegrees(display), flipHorizontal, flipVertical);
        this.textureCoordBuffer.clear();
        this.textureCoordBuffer.put(textureCords).position(0);
    }


    private void applyFilterType(final FilterType type)
    {
        // Destroying and initialising filters needs the render thread's GL context, hence
        // queueEvent; requestRender then wakes that thread in when-dirty mode so the event runs.
        this.glSurfaceView.queueEvent(new Runnable() {
            public final void run() {
                if (CameraRenderer.this.currentFilter != null) {
                    CameraRenderer.this.currentFilter.destroy();
                }
                CameraRenderer.this.currentFilter = FilterFactory.createFilter(CameraRenderer.this.context, type);
                if (CameraRenderer.this.currentFilter != null && !CameraRenderer.this.currentFilter.isInitialized()) {
                    // The callback is set before init so that onFilterInited can load the stored
                    // beauty levels into the new filter.
                    CameraRenderer.this.currentFilter.setFilterCallback(CameraRenderer.this);
                    CameraRenderer.this.currentFilter.init();
                }
                CameraRenderer.this.updateFilter();
                if (CameraRenderer.this.encoder != null) {
                    CameraRenderer.this.encoder.setFilterType(type);
                }
            }
        });
        this.glSurfaceView.requestRender();
    }


    /**
     * Each enable stops the previous VideoEncoder and creates a new one, copying the current filter
     * type and levels; status 0 lets the next frame start it.
     */
    public final void enableEncoding(boolean enable) {

        if (enable) {
            if (this.encoder != null) {
                this.encoder.stop();
            }
            this.encoder = new VideoEncoder(null, this.cameraProxy);
            // The new encoder copies the filter choice: BEAUTY with the stored levels only when
            // the current filter is a BeautyFilter, and NONE otherwise.
            if ((this.currentFilter == null) || !(this.currentFilter instanceof BeautyFilter)) {
                this.encoder.setFilterType(FilterType.NONE);
            } else {
                this.encoder.setFilterType(FilterType.BEAUTY);
                this.encoder.setFilterLevel(beautifyLevel, brightenLevel, denoiseLevel, sharpenLevel);
            }
            this.encoderStatus = 0;
        } else {
            // Disabling stops the encoder but keeps the object and its status; the next frame sees
            // encodingWanted false and, for status 1 or 2, stops it again and resets status to 0.
            if (this.encoder != null) {
                this.encoder.stop();
            }
        }
        this.encodingWanted = enable;
    }

    /**
     * The filter gets the surface size as its display size and the preview size as its output
     * size. The offscreen renderer always gets the surface size, gets the preview size only when a
     * filter exists, and is stopped when there is none.
     */
    protected final void updateFilter() {
        if (this.currentFilter != null) {
            this.currentFilter.onDisplaySizeChanged(this.surfaceWidth, this.surfaceHeight);
            this.currentFilter.onOutputSizeChanged(this.previewWidth, this.previewHeight);
        }
        if (this.offscreenRenderer != null) {
            this.offscreenRenderer.setSurfaceSize(this.surfaceWidth, this.surfaceHeight);
        }
        if (this.currentFilter != null) {
            if (this.offscreenRenderer != null) {
                this.offscreenRenderer.setPreviewSize(this.previewWidth, this.previewHeight);
            }
        } else if (this.offscreenRenderer != null) {
            this.offscreenRenderer.stop();
        }
    }


    /**
     * Reopens the camera stored in options.cameraId if none is held; the preview itself starts
     * later, when onSurfaceChanged runs updateCameraRotation.
     */
    public final void onResume() {
        this.paused = false;
        if (this.cameraProxy.camera == null) {
            this.cameraProxy.open(this.options.cameraId);
        }
        if (this.encoder != null) {
            VideoEncoder.resume();
        }
    }

    /**
     * paused is set first so the GL callbacks stop drawing. The camera is released on the caller's
     * thread, while the offscreen renderer and filter are destroyed through queueEvent, and only
     * if a surface had been set up, because their GL objects belong to the render thread. The
     * encoder's filter is destroyed and its type reset to NONE.
     */
    public final void onPause() {
        this.paused = true;
        this.cameraProxy.release();

        if (this.previewing) {
            this.glSurfaceView.queueEvent(new Runnable() {
                public final void run() {
                    if (offscreenRenderer != null) {
                        offscreenRenderer.stop();
                        offscreenRenderer.destroy();
                    }
                    if (currentFilter != null) {
                        currentFilter.destroy();
                        currentFilter = null;
                    }
                }
            });
        }

        if (this.encoder != null) {
            if (this.encoder.filter != null) {
                this.encoder.filter.destroy();
                this.encoder.filter = null;
                this.encoder.filterType = FilterType.NONE;
            }
        }
        this.previewing = false;
    }

    /**
     * Values other than FILTER_NONE and FILTER_BEAUTIFY are ignored. Example:
     * setBeautyMode(FILTER_NONE) after beautify keeps lastBeautyMode at FILTER_BEAUTIFY and queues
     * a NONE filter.
     */
    public final void setBeautyMode(int mode) {
        if ((mode == EasyStreaming.FILTER_NONE) || (mode == EasyStreaming.FILTER_BEAUTIFY)) {
            this.beautyMode = mode;
            if (mode != EasyStreaming.FILTER_NONE) {
                this.lastBeautyMode = mode;
            }

            if (this.beautyMode == EasyStreaming.FILTER_NONE) {
                this.applyFilterType(FilterType.NONE);
            } else if (this.beautyMode == EasyStreaming.FILTER_BEAUTIFY) {
                this.applyFilterType(FilterType.BEAUTY);
            }
        }
    }

    /**
     * Stores the levels in the static fields, so filters initialised later and encoders created
     * later use them, then applies them at once to a live BeautyFilter and to the encoder.
     */
    public final void setBeautyLevel(float beautify, float brighten, float denoise, float sharpen) {
        beautifyLevel = beautify;
        brightenLevel = brighten;
        denoiseLevel = denoise;
        sharpenLevel = sharpen;
        if ((this.currentFilter != null) && this.currentFilter instanceof BeautyFilter) {
            BeautyFilter beautyFilter = (BeautyFilter) this.currentFilter;
            beautyFilter.setParams(beautify, brighten, denoise, sharpen);
            L.d(TAG, "lifecycle->camera->filter->display->applyFilterLevel->"
                    + beautify + "," + brighten + "," + denoise + "," + sharpen);
        }
        if (encoder != null) {
            encoder.setFilterLevel(beautify, brighten, denoise, sharpen);
        } else {
            L.d(TAG, "lifecycle->camera->filter->display->applyFilterLevel->encoder is null");
        }
    }

    @Override
    public final void onFilterInited(FilterBase filter) {
        // Only a BeautyFilter receives the stored levels; other filters are left unchanged.
        if ((filter != null) && filter instanceof BeautyFilter) {
            BeautyFilter beautyFilter = (BeautyFilter) filter;
            beautyFilter.setParams(beautifyLevel, brightenLevel, denoiseLevel, sharpenLevel);
            L.d(TAG, "llifecycle->camera->filter->display->applyFilterLevel->onFilterInited->"
                    + beautifyLevel + "," + brightenLevel + "," + denoiseLevel + "," + sharpenLevel);
        }
    }

    /**
     * Each new camera frame requests a render; in RENDERMODE_WHEN_DIRTY this is what makes
     * onDrawFrame run for camera frames.
     */
    @TargetApi(11)
    final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
        private CameraRenderer renderer;

        private FrameAvailableListener() {
            this.renderer = CameraRenderer.this;
        }

        public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
            this.renderer.glSurfaceView.requestRender();
        }

    }

    /**
     * STATE_SWITCHING makes onDrawFrame skip frames while the old camera is released and cameraId
     * is opened on the caller's thread. clear() only resets the coordinate buffer's position and
     * limit; updateCameraRotation then rewrites it for the new camera and restarts the preview on
     * the existing SurfaceTexture.
     */
    public final void switchCamera(final int cameraId) {
        if (this.cameraProxy != null) {
            this.state = this.STATE_SWITCHING;
            if (textureCoordBuffer != null) {
                textureCoordBuffer.clear();
            }

            this.paused = true;
            this.previewing = false;
            this.cameraProxy.release();
            this.cameraProxy.open(cameraId);
            // Storing the id lets a later onResume reopen this same camera.
            if (this.options != null) {
                this.options.cameraId = cameraId;
            }
            this.updateCameraRotation();
            if (this.encoder != null) {
                // The encoder's rotation changes only when every object in this chain exists,
                // using the angle and output flip stored in the encoder's session for its front or
                // back camera.
                if (VideoEncoder.textureBuffer != null && options != null && encoder.cameraProxy != null && encoder.cameraProxy.camera != null && encoder.startParams != null && encoder.startParams.session != null) {
                    if (encoder.startParams.session.isFrontCamera()) {
                        VideoEncoder.adjustRotation(encoder.startParams.session.faceFrontCameraRotateAngle, encoder.startParams.session.outputFlipInfo.flipHorizontal, encoder.startParams.session.outputFlipInfo.flipVertical);
                    } else {
                        VideoEncoder.adjustRotation(encoder.startParams.session.faceBackCameraRotateAngle, encoder.startParams.session.outputFlipInfo.flipHorizontal, encoder.startParams.session.outputFlipInfo.flipVertical);
                    }
                }
            }
            this.paused = false;
            this.previewing = true;
            // STATE_SWITCHED ends the switch; onDrawFrame skips only on STATE_SWITCHING, so
            // drawing resumes.
            this.state = this.STATE_SWITCHED;
        } else {
            L.d(TAG, "lifecycle->camera->switchCamera failed, cameraProxy is null.");
        }
    }


    /**
     * Any flash mode other than "torch" requests "torch", and "torch" requests "off". The result
     * is whatever requestFlash returns, so it is false when no camera is open or the mode is
     * unsupported or unchanged.
     */
    public final boolean toggleTorch() {
        boolean result;
        if (this.cameraProxy == null) {
            result = false;
        } else {
            String mode = cameraProxy.flashMode.equals("torch") ? "off" : "torch";
            result = cameraProxy.requestFlash(mode);
        }
        return result;
    }

    /**
     * Set of BasePreview event listeners, created in the constructor because the field is final.
     */
    public final CopyOnWriteArraySet<BasePreview.EventListener> listeners;
    /**
     * Switch states used by switchCamera; onDrawFrame tests only STATE_SWITCHING.
     */
    private int STATE_NORMAL = 1;
    private int STATE_SWITCHING = 2;
    private int STATE_SWITCHED = 3;
    private int state = STATE_NORMAL;
}
