/*
 * Runs a dedicated looper thread that renders a shared OpenGL texture into the input surface of a
 * MediaMuxerWrapper, one message per frame. run creates the handler and notifies lock once it
 * exists, so a starter can wait there before posting start, frame, texture-id, shared-context and
 * stop messages. EncoderHandler runs each message on that thread, so all EGL and GL work happens
 * there. Start builds the muxer, an EGL core sharing the caller's context, a window surface, a
 * renderer and an optional filter chosen by filterType. Texture coordinates sit in a static buffer
 * that StartParams rotates and flips, and beauty levels sit in static fields that are applied when
 * a BeautyFilter reports its initialization.
 */
package com.selvalio.live.internal.display;

import android.content.Context;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.selvalio.common.logger.L;
import com.selvalio.live.internal.AVOptions;
import com.selvalio.live.internal.camera.CameraProxy;
import com.selvalio.live.internal.encoder.beauty.BeautyFilter;
import com.selvalio.live.internal.media.video.display.filter.factory.FilterFactory;
import com.selvalio.live.internal.media.video.display.filter.factory.FilterType;
import com.selvalio.live.internal.media.video.display.filter.gl.OffscreenRenderer;
import com.selvalio.live.internal.media.video.display.filter.gl.image.FilterBase;
import com.selvalio.live.internal.media.video.display.gles.EglCore;
import com.selvalio.live.internal.media.video.display.gles.EglWindowSurface;
import com.selvalio.live.internal.media.video.display.gles.Rotation;
import com.selvalio.live.internal.media.video.display.gles.TextureCoords;
import com.selvalio.live.internal.media.video.encoder.MediaMuxerWrapper;
import com.selvalio.live.internal.media.encoder.output.EncodeOutput;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class VideoEncoder implements FilterBase.FilterCallback, Runnable {
    public static final String TAG = "UEasyStreaming";

    /**
     * Message codes for EncoderHandler; any other value reaches the default branch, whose
     * exception is caught and logged rather than ending the thread.
     */
    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_UPDATE_TEXTURE_ID = 3;
    private static final int MSG_UPDATE_SHARED_CONTEXT = 4;
    private static final int MSG_QUIT = 5;

    /**
     * Holds the encoder weakly so a queued message does not keep a discarded VideoEncoder alive;
     * messages that arrive after it is collected are logged and dropped.
     */
    static final class EncoderHandler extends Handler {
        private WeakReference<VideoEncoder> mWeakEncoder;

        public EncoderHandler(VideoEncoder encoder) {
            mWeakEncoder = new WeakReference<>(encoder);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;
            try {
                VideoEncoder encoder = mWeakEncoder.get();
                if (encoder == null) {
                    Log.w(TAG, "EncoderHandler.handleMessage: encoder is null");
                    return;
                }
                switch (what) {
                    case MSG_START_RECORDING:
                        StartParams startParams = (StartParams) obj;
                        L.d(TAG, "handleStartRecording " + startParams);
                        encoder.startParams = startParams;
                        handleStartRecording(encoder, startParams.eglContext, startParams.width,
                                startParams.height, startParams.frameRate, startParams.output);
                        break;
                    case MSG_FRAME_AVAILABLE: {
                        // arg1 and arg2 carry the high and low halves of the timestamp
                        long timestamp = (((long) msg.arg1) << 32) |
                                (((long) msg.arg2) & 0xffffffffL);
                        // The mask keeps a negative low half from sign-extending: arg1 = 1 and
                        // arg2 = -1 give 0x1FFFFFFFF, while without the mask the OR would set
                        // every high bit and yield -1.
                        float[] mvpMatrix = (float[]) obj;
                        handleFrameAvailable(encoder, timestamp, mvpMatrix);
                    }
                    break;
                    case MSG_UPDATE_TEXTURE_ID:
                        // Only records the id; the next frame message draws from it, so it must
                        // name a texture visible through the context shared at start.
                        encoder.textureId = msg.arg1;
                        break;
                    case MSG_STOP_RECORDING:
                        handleStopRecording(encoder);
                        break;
                    case MSG_UPDATE_SHARED_CONTEXT:
                        EGLContext sharedContext = (EGLContext) msg.obj;
                        handleUpdatedSharedContext(encoder, sharedContext);
                        break;
                    case MSG_QUIT:
                        // Drops everything still queued behind this message before quitting, so no
                        // handler runs against resources that stop has already released; stop
                        // posts MSG_STOP_RECORDING first, so teardown finishes before the quit.
                        removeMessages(MSG_FRAME_AVAILABLE);
                        removeMessages(MSG_UPDATE_TEXTURE_ID);
                        removeMessages(MSG_START_RECORDING);
                        removeMessages(MSG_STOP_RECORDING);
                        removeMessages(MSG_UPDATE_SHARED_CONTEXT);
                        // Ends Looper.loop in run, which then clears running, encoding and
                        // handler.
                        Looper.myLooper().quit();
                        break;
                    default:
                        throw new RuntimeException("Unhandled msg what=" + what);
                }
            } catch (Exception e) {
                // Every failure, including the wrapped IOException from muxer creation and unknown
                // message codes, is only logged, so the looper keeps serving later messages.
                L.d(TAG, e.toString());
            }
        }

        /**
         * Must run before any frame message, because it creates the muxer, EGL core, surface,
         * renderer and filter that handleFrameAvailable dereferences.
         */
        private static void handleStartRecording(VideoEncoder encoder, EGLContext sharedContext, int width, int height,
                                                 int frameRate, EncodeOutput output) {
            try {
                encoder.muxer = new MediaMuxerWrapper(width, height, frameRate, output);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            encoder.videoWidth = width;
            encoder.videoHeight = height;

            // Sharing sharedContext lets this context sample the texture named by textureId, which
            // was created in the caller's context.
            encoder.eglCore = new EglCore(sharedContext, EglCore.FLAG_RECORDABLE);
            // Wraps muxer.inputSurface as the EGL draw target, so each later swapBuffers presents
            // into it.
            encoder.eglSurface = new EglWindowSurface(encoder.eglCore, encoder.muxer.inputSurface, true);
            // Made current before renderer and filter init, because their GL setup runs against
            // whatever context is current on this thread.
            encoder.eglSurface.makeCurrent();

            encoder.renderer = new OffscreenRenderer(encoder.context);
            encoder.renderer.init();

            encoder.filter = FilterFactory.createFilter(encoder.context, encoder.filterType);
            if (encoder.filter != null) {
                encoder.filter.init();
                // The filter gets the preview size as its output size and the recording size as
                // its display size; previewWidth and previewHeight stay -1 unless assigned before
                // start.
                encoder.filter.onOutputSizeChanged(encoder.previewWidth, encoder.previewHeight);
                encoder.filter.onDisplaySizeChanged(encoder.videoWidth, encoder.videoHeight);
            }
        }

        private static void handleFrameAvailable(VideoEncoder encoder, long timestamp, float[] mvpMatrix) {
            // Drains what the encoder has produced so far before another frame is submitted; the
            // flag is false here and true only at stop, which ends the stream.
            encoder.muxer.drainEncoder(false);

            // A pending filter change is applied here on the GL thread, because setFilterType only
            // sets a flag from the caller's thread; the frame that triggers the rebuild is not
            // drawn, and the surface is swapped with its previous contents at this timestamp.
            if (encoder.filterNeedsRefresh) {
                encoder.filterNeedsRefresh = false;
                if (encoder.filter != null) {
                    encoder.filter.destroy();
                }
                encoder.filter = FilterFactory.createFilter(encoder.context, encoder.filterType);
                if (encoder.filter != null) {
                    // Registering the callback lets a BeautyFilter report its initialization and
                    // receive the stored static levels.
                    encoder.filter.setFilterCallback(encoder);
                    encoder.filter.init();
                    encoder.filter.onOutputSizeChanged(encoder.previewWidth, encoder.previewHeight);
                    encoder.filter.onDisplaySizeChanged(encoder.videoWidth, encoder.videoHeight);
                }
                encoder.eglSurface.setPresentationTime(timestamp);
                encoder.eglSurface.swapBuffers();
                return;
            }
            // With a renderer, only its matrix is updated; if neither renderer nor filter exists,
            // nothing can draw, so the flag is set to rebuild the filter on the next frame and
            // this one is presented undrawn.
            if (encoder.renderer != null) {
                encoder.renderer.mvpMatrix = mvpMatrix;
            } else if (encoder.filter == null) {
                encoder.filterNeedsRefresh = true;
                encoder.eglSurface.setPresentationTime(timestamp);
                encoder.eglSurface.swapBuffers();
                return;
            }

            // The filter replaces the renderer when present; both read the static vertex and
            // texture buffers, so the rotation and flips set by StartParams apply here.
            if (encoder.filter == null) {
                encoder.renderer.onDraw(encoder.textureId, vertexBuffer, textureBuffer);
            } else {
                encoder.filter.onDraw(encoder.textureId, vertexBuffer, textureBuffer);
            }
            // The presentation time is set before swapBuffers so the frame handed over carries
            // this message's timestamp.
            encoder.eglSurface.setPresentationTime(timestamp);
            encoder.eglSurface.swapBuffers();
        }

        /**
         * Teardown order: the encoder is drained to end of stream and released, then the EGL
         * surface, then the renderer and filter, and last the EGL core they were created under.
         */
        private static void handleStopRecording(VideoEncoder encoder) {
            L.d(TAG, "handleStopRecording");
            encoder.muxer.drainEncoder(true);
            encoder.muxer.release();

            if (encoder.eglSurface != null) {
                EglWindowSurface windowSurface = encoder.eglSurface;
                windowSurface.releaseEglSurface();
                if (windowSurface.surface != null) {
                    // The underlying surface is released only when releaseSurface is set; either
                    // way the reference is cleared.
                    if (windowSurface.releaseSurface) {
                        windowSurface.surface.release();
                    }
                    windowSurface.surface = null;
                }
                encoder.eglSurface = null;
            }
            if (encoder.renderer != null) {
                encoder.renderer.destroy();
                encoder.renderer = null;
            }
            if (encoder.filter != null) {
                encoder.filter.destroy();
                encoder.filter = null;
                // filterType resets to NONE only when a filter existed, so the next start is
                // unfiltered unless setFilterType is called again.
                encoder.filterType = FilterType.NONE;
            }
            if (encoder.eglCore != null) {
                encoder.eglCore.release();
                encoder.eglCore = null;
            }
        }

        /**
         * Rebuilds the EGL core around a new shared context while keeping the same window surface
         * and muxer; it expects start to have run, otherwise the null dereference is caught and
         * logged in handleMessage.
         */
        private static void handleUpdatedSharedContext(VideoEncoder encoder, EGLContext sharedContext) {
            L.d(TAG, "handleUpdatedSharedContext " + sharedContext);
            encoder.eglSurface.releaseEglSurface();
            // The renderer is destroyed before the core is released because its GL objects belong
            // to the old context.
            encoder.renderer.destroy();
            encoder.eglCore.release();

            encoder.eglCore = new EglCore(sharedContext, EglCore.FLAG_RECORDABLE);
            // recreate reattaches the existing window surface to the new core, so it must follow
            // the core's construction and precede makeCurrent.
            encoder.eglSurface.recreate(encoder.eglCore);
            encoder.eglSurface.makeCurrent();
            encoder.renderer = new OffscreenRenderer(encoder.context);
            encoder.renderer.init();
            encoder.filter = FilterFactory.createFilter(encoder.context, encoder.filterType);
            if (encoder.filter != null) {
                encoder.filter.init();
                encoder.filter.onOutputSizeChanged(encoder.previewWidth, encoder.previewHeight);
                encoder.filter.onDisplaySizeChanged(encoder.videoWidth, encoder.videoHeight);
            }
        }
    }

    /**
     * Captures output size, frame rate and muxer output from the session; constructing it also
     * rewrites the shared static texture coordinates, so a VideoEncoder must be constructed first,
     * as textureBuffer is assigned only in its constructor.
     */
    public static final class StartParams {
        final int width;
        final int height;
        final int frameRate;
        final EncodeOutput output;
        final EGLContext eglContext;
        public AVOptions session;

        public StartParams(AVOptions session, EGLContext eglContext) {
            this.session = session;
            this.width = session.videoOutputWidth;
            this.height = session.videoOutputHeight;
            this.frameRate = session.videoFrameRate;
            this.eglContext = eglContext;

            textureBuffer.clear();
            L.d(TAG, "lifecycle->rotation->encoder->isLandspace ? " + session.isLandscape() + ", " + session.isFrontCamera());
            // isFrontCamera picks the front or back rotate angle, while the flip flags come from
            // outputFlipInfo in both cases.
            if (session.isFrontCamera()) {
                VideoEncoder.adjustRotation(session.faceFrontCameraRotateAngle,
                        session.outputFlipInfo.flipHorizontal, session.outputFlipInfo.flipVertical);
            } else {
                VideoEncoder.adjustRotation(session.faceBackCameraRotateAngle,
                        session.outputFlipInfo.flipHorizontal, session.outputFlipInfo.flipVertical);
            }
            this.output = session.getMuxer();
        }
    }

    // ===================================================================
    // fields
    // ===================================================================
    private Context context;
    CameraProxy cameraProxy;
    StartParams startParams;
    private int textureId;
    private MediaMuxerWrapper muxer;

    private EglCore eglCore;
    private EglWindowSurface eglSurface;
    private OffscreenRenderer renderer;
    FilterBase filter;
    FilterType filterType = FilterType.NONE;
    /**
     * Set by setFilterType on the caller's thread and cleared on the encoder thread when the next
     * frame rebuilds the filter.
     */
    private boolean filterNeedsRefresh = false;
    /**
     * Output size handed to the filter's onOutputSizeChanged; -1 until assigned.
     */
    int previewWidth = -1;
    int previewHeight = -1;
    private int videoWidth = -1;
    private int videoHeight = -1;

    /**
     * Guards handler, running and encoding between run on the encoder thread and callers; run
     * notifies it once the handler exists.
     */
    Object lock = new Object();
    boolean encoding;
    boolean running;
    /**
     * Volatile so stop, called from another thread, sees the handler that run assigned; it is null
     * before run and after the looper exits.
     */
    volatile EncoderHandler handler;

    /**
     * Static, so all VideoEncoder instances share one pair and each constructor replaces both;
     * each buffer holds 32 bytes, that is eight floats or four x,y pairs.
     */
    private static FloatBuffer vertexBuffer;
    static FloatBuffer textureBuffer;
    /**
     * Rows of beautify, brighten, denoise and sharpen. The defaults use row 2 (60, 80, 25,
     * 25), which setParams scales to 0.6, 0.8, 0.25 and 0.25.
     */
    private static int[][] levelTable = {{100, 100, 15, 15}, {80, 90, 20, 20}, {60, 80, 25, 25}, {40, 70, 39, 30}, {32, 62, 40, 35}};
    /**
     * Levels kept for the next BeautyFilter: setFilterLevel stores here when no BeautyFilter is
     * active, and onFilterInited applies them.
     */
    private static float beautifyLevel = levelTable[2][0];
    private static float brightenLevel = levelTable[2][1];
    private static float denoiseLevel = levelTable[2][2];
    private static float sharpenLevel = levelTable[2][3];

    public VideoEncoder(Context context, CameraProxy cameraProxy) {
        this.context = context;
        this.cameraProxy = cameraProxy;
        // Direct, native-order buffers so GL can read them; position is reset to 0 after each put
        // so drawing starts at the first coordinate.
        vertexBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(TextureCoords.VERTEX_COORDS).position(0);
        textureBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureBuffer.put(TextureCoords.TEXTURE_COORDS).position(0);
    }

    /**
     * 停止
     */
    public final void stop() {
        // Does nothing when the encoder thread was never started or has exited; otherwise stop and
        // then quit are queued in that order, so teardown runs before the looper ends.
        if (handler == null || handler.getLooper() == null || handler.getLooper().getThread() == null ||
                !handler.getLooper().getThread().isAlive()) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(MSG_STOP_RECORDING));
        handler.sendMessage(handler.obtainMessage(MSG_QUIT));
    }

    /**
     * 是否正在编码
     */
    public final boolean isEncoding() {
        // Read under lock because run clears encoding on the encoder thread.
        synchronized (lock) {
            return encoding;
        }
    }

    @Override
    public final void run() {
        // Looper.prepare must come before the handler is built so EncoderHandler binds to this
        // thread's looper.
        Looper.prepare();

        synchronized (lock) {
            handler = new EncoderHandler(this);
            running = true;
            lock.notify();
        }

        // Blocks until MSG_QUIT calls quit; the reset below then makes stop a no-op and isEncoding
        // false.
        Looper.loop();
        L.d(TAG, "Encoder thread exiting");
        synchronized (lock) {
            encoding = false;
            running = false;
            handler = null;
        }
    }

    /**
     * Only flags the change; the filter is rebuilt on the encoder thread at the next frame, where
     * the EGL context is current.
     */
    public final void setFilterType(@NonNull FilterType type) {
        L.d(TAG, "lifecycle->filter->encoder->setFilter->isNeedRefreshFilter:" + filterNeedsRefresh + ", type:" + type.name());
        filterNeedsRefresh = true;
        filterType = type;
    }

    public final void setFilterLevel(float beautify, float brighten, float denoise, float sharpen) {
        // With no active BeautyFilter the levels are stored for onFilterInited; otherwise they go
        // straight to the filter and the stored values stay as they were, so a filter rebuilt
        // later receives the stored ones.
        if (null == filter || !(filter instanceof BeautyFilter)) {
            VideoEncoder.beautifyLevel = beautify;
            VideoEncoder.brightenLevel = brighten;
            VideoEncoder.denoiseLevel = denoise;
            VideoEncoder.sharpenLevel = sharpen;
            return;
        }
        BeautyFilter filter = (BeautyFilter) this.filter;
        filter.setParams(beautify, brighten, denoise, sharpen);
        L.d(TAG, "lifecycle->camera->filter->encoder->setFilterLevel->(" + beautify + "," + brighten + "," + denoise + "," + sharpen + ")");

    }

    public static void resume() {

    }

    public static void release() {

    }

    @Override
    public final void onFilterInited(FilterBase f) {
        // Reached through the filter callback after BeautyFilter applies its own defaults, so the
        // stored levels replace them.
        if (null != f && f instanceof BeautyFilter) {
            BeautyFilter filter = (BeautyFilter) f;
            L.d(TAG, "lifecycle->camera->filter->encoder->onFilterInited->(" + beautifyLevel + "," + brightenLevel + "," + denoiseLevel + "," + sharpenLevel + ")");
            filter.setParams(beautifyLevel, brightenLevel, denoiseLevel, sharpenLevel);
        }
    }

    static void adjustRotation(int rotation, boolean flipHorizontal, boolean flipVertical) {
        L.d(TAG, "lifecycle->rotation->adjust when encoding = " + rotation + " flipHorizontal:" + flipHorizontal + " flipVertical:" + flipVertical);
        // Degrees are converted by Rotation.fromDegrees into the value getRotatedCoords takes.
        rotation = Rotation.fromDegrees(rotation);

        float[] textureCords = TextureCoords.getRotatedCoords(rotation, flipHorizontal, flipVertical);
        // clear and put overwrite all eight coordinates, and position(0) makes the next draw read
        // from the start.
        textureBuffer.clear();
        textureBuffer.put(textureCords).position(0);
    }

}
