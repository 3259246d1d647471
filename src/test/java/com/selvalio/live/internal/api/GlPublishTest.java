package com.selvalio.live.internal.api;

import static com.selvalio.live.StreamingTestSupport.await;
import static com.selvalio.live.StreamingTestSupport.publishedText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.selvalio.live.RecordingGLES20;
import com.selvalio.live.StreamingTestSupport;
import com.selvalio.live.StreamingTestSupport.Recorder;
import com.selvalio.live.UEasyStreaming;
import com.selvalio.live.internal.api.EasyStreaming.State;
import com.selvalio.live.internal.api.EasyStreaming.UEncodingType;
import com.selvalio.live.internal.camera.CameraProxy;
import com.selvalio.live.internal.display.CameraRenderer;
import com.selvalio.live.internal.display.VideoEncoder;
import com.selvalio.live.internal.encoder.beauty.BeautyFilter;
import com.selvalio.live.internal.media.video.display.filter.gl.image.FilterBase;
import com.selvalio.live.internal.media.video.display.gles.TextureCoords;
import com.selvalio.live.internal.preview.GlPreview;
import com.selvalio.live.internal.preview.gl.encoder.StreamEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

/** The MediaCodec path: GlPreview, CameraRenderer (its GL callbacks called here), VideoEncoder, StreamEncoder. */
@RunWith(RobolectricTestRunner.class)
public class GlPublishTest {
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) -> null);
    private final Recorder recorder = new Recorder();
    private UEasyStreaming streaming;
    private EasyStreamingController controller;
    private CameraRenderer renderer;

    @Before
    public void setUp() {
        StreamingTestSupport.installDevice();
    }

    private GlPreview preview(String streamId) {
        GlPreview preview = previewBeforeTheSurface(streamId);
        surfaceComes();
        return preview;
    }

    private GlPreview previewBeforeTheSurface(String streamId) {
        streaming = StreamingTestSupport.previewed(UEncodingType.MEDIA_CODEC, streamId, recorder);
        controller = ReflectionHelpers.getField(streaming, "controller");
        GlPreview preview = (GlPreview) controller.renderer;
        renderer = ReflectionHelpers.getField(preview, "glRenderer");
        return preview;
    }

    private void surfaceComes() {
        onGlThread(() -> {
            renderer.onSurfaceCreated(GL, null);
            renderer.onSurfaceChanged(GL, 1080, 1920);
        });
    }

    /** Runs a renderer callback where GLSurfaceView runs it: on its GL thread. */
    private void onGlThread(Runnable callback) {
        boolean[] done = {false};
        ReflectionHelpers.<android.opengl.GLSurfaceView>getField(renderer, "glSurfaceView").queueEvent(() -> {
            callback.run();
            done[0] = true;
        });
        await(() -> done[0]);
    }

    /** Runs the preview's start where the controller runs it, on the work thread, and waits until it returned. */
    private void startOnTheWorkThread(GlPreview preview) {
        boolean[] done = {false};
        controller.workHandler.post(() -> {
            preview.start();
            done[0] = true;
        });
        await(() -> done[0]);
    }

    private float[] textureCoords() {
        FloatBuffer buffer = ReflectionHelpers.getField(renderer, "textureCoordBuffer");
        float[] coords = new float[8];
        buffer.duplicate().get(coords);
        return coords;
    }

    @Test
    public void surfaceChangeMakesTheTextureAndStartsTheFrontCameraPreviewMirrored() {
        preview("live/gl-preview");
        CameraProxy camera = renderer.cameraProxy;
        assertTrue(camera.isOpened());
        assertEquals(1, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera.camera).isPreviewing());
        assertTrue(controller.session.captureFlipInfo.flipHorizontal);
        assertFalse(controller.session.captureFlipInfo.flipVertical);
        assertTrue(controller.session.outputFlipInfo.flipHorizontal && controller.session.outputFlipInfo.flipVertical);
        // 270 degrees, mirrored: the same corners as the back camera's 90 degrees flipped vertically
        assertArrayEquals(new float[]{1, 1, 1, 0, 0, 1, 0, 0}, textureCoords(), 0f);
        assertTrue(ReflectionHelpers.<Integer>getField(renderer, "textureId") > 0);

        streaming.switchCamera(0);
        assertEquals(0, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        assertFalse(controller.session.captureFlipInfo.flipHorizontal);
        assertTrue(controller.session.captureFlipInfo.flipVertical);
        assertArrayEquals(TextureCoords.getRotatedCoords(1, false, true), textureCoords(), 0f);
        assertTrue(shadowOf(renderer.cameraProxy.camera).isPreviewing());
    }

    @Test
    public void beautyFilterIsBuiltToggledDroppedAndGivenItsLevels() {
        preview("live/gl-beauty");
        RecordingGLES20.UNIFORM_VEC4.clear();
        streaming.applyFilterLevel(50, 40, 30, 20);
        streaming.applyFilter(16);
        await(() -> ReflectionHelpers.getField(renderer, "currentFilter") instanceof BeautyFilter);
        BeautyFilter filter = ReflectionHelpers.getField(renderer, "currentFilter");
        assertTrue(filter.isInitialized());
        draw(filter);
        assertTrue(containsUniform(new float[]{0.5f, 0.4f, 0.3f, 0.2f}));

        streaming.applyFilterLevel(10, 20, 30, 40);
        draw(filter);
        assertTrue(containsUniform(new float[]{0.1f, 0.2f, 0.3f, 0.4f}));

        streaming.toggleFilter();
        await(() -> ReflectionHelpers.getField(renderer, "currentFilter") == null);
        assertEquals(0, renderer.beautyMode);
        streaming.toggleFilter();
        await(() -> ReflectionHelpers.getField(renderer, "currentFilter") instanceof BeautyFilter);
        streaming.applyFilter(0);
        await(() -> ReflectionHelpers.getField(renderer, "currentFilter") == null);
        assertFalse(filter.isInitialized());
    }

    @Test
    public void filterTurnedOffBeforeTheSurfaceExistsLeavesTheGlThreadToStartThePreview() {
        previewBeforeTheSurface("live/gl-early-off");
        streaming.applyFilter(0);
        surfaceComes();
        assertTrue(shadowOf(renderer.cameraProxy.camera).isPreviewing());
        assertEquals(0, renderer.beautyMode);
        assertNull(ReflectionHelpers.getField(renderer, "currentFilter"));
    }

    @Test
    public void encoderBeautyFilterGetsTheCameraPreviewSize() {
        GlPreview preview = preview("live/gl-beauty-publish");
        streaming.applyFilter(16);
        await(() -> ReflectionHelpers.getField(renderer, "currentFilter") instanceof BeautyFilter);
        startOnTheWorkThread(preview);
        recorder.await(State.MSG_START_RECORDING);
        VideoEncoder video = renderer.encoder;
        onGlThread(() -> renderer.onDrawFrame(GL));
        await(() -> ReflectionHelpers.getField(video, "filter") instanceof BeautyFilter);
        FilterBase encoderFilter = ReflectionHelpers.getField(video, "filter");
        Camera.Size size = renderer.cameraProxy.camera.getParameters().getPreviewSize();
        assertEquals(size.width, (int) ReflectionHelpers.getField(encoderFilter, "outputWidth"));
        assertEquals(size.height, (int) ReflectionHelpers.getField(encoderFilter, "outputHeight"));
        streaming.stopRecording();
        recorder.await(State.MSG_STOP);
    }

    @Test
    public void encodingTurnedOnBeforeTheSurfaceOrAgainBeforeAFrameStartsAtTheNextFrame() {
        GlPreview preview = previewBeforeTheSurface("live/gl-early-start");
        startOnTheWorkThread(preview);
        VideoEncoder first = renderer.encoder;
        surfaceComes();
        onGlThread(() -> renderer.onDrawFrame(GL));
        await(first::isEncoding);

        streaming.stopRecording();
        recorder.await(State.MSG_STOP);
        startOnTheWorkThread(preview);
        VideoEncoder second = renderer.encoder;
        onGlThread(() -> renderer.onDrawFrame(GL));
        await(() -> second.isEncoding() && !first.isEncoding());
        streaming.stopRecording();
        await(() -> !second.isEncoding());
    }

    private static void draw(BeautyFilter filter) {
        FloatBuffer coords = FloatBuffer.wrap(TextureCoords.TEXTURE_COORDS);
        filter.onDraw(-1, coords, coords);
    }

    private static boolean containsUniform(float[] expected) {
        return RecordingGLES20.UNIFORM_VEC4.stream().anyMatch(values -> Arrays.equals(values, expected));
    }

    @Test
    public void startEncodesAudioAndVideoIntoTheMuxerAndStopReleasesBoth() throws Exception {
        GlPreview preview = preview("live/gl-publish");
        startOnTheWorkThread(preview);
        assertEquals("prepare successed", recorder.await(State.MSG_PREPARED_SUCCESSED));
        assertEquals("start recording", recorder.await(State.MSG_START_RECORDING));
        StreamEncoder audio = ReflectionHelpers.getField(preview, "encoder");
        await(() -> audio.encoding && audio.state == audio.startedState);
        await(() -> publishedText("live/gl-publish").matches("(?s).*audio \\d+ 4096 0\n\u0011{4096}.*"));
        assertTrue(publishedText("live/gl-publish").startsWith("meta output_url=rtmp://publish.selvalio.example/live/gl-publish\n"
                + "meta size=480x640\nmeta framerate=15\nmeta bitrate=409600\n"));

        streaming.mute(true);
        int muted = publishedText("live/gl-publish").length();
        await(() -> publishedText("live/gl-publish").substring(muted).matches("(?s).*audio \\d+ 4096 0\n\u0000{4096}.*"));

        // the first drawn frame starts the surface encoder on its own thread (Robolectric gives it no input surface)
        VideoEncoder video = renderer.encoder;
        onGlThread(() -> renderer.onDrawFrame(GL));
        await(video::isEncoding);
        await(() -> ReflectionHelpers.getField(video, "eglSurface") != null);
        assertNotNull(ReflectionHelpers.getField(video, "muxer"));
        streaming.applyFilterLevel(70, 60, 50, 40);
        assertEquals(70f, ReflectionHelpers.<Float>getStaticField(VideoEncoder.class, "beautifyLevel"), 0f);
        assertEquals(40f, ReflectionHelpers.<Float>getStaticField(VideoEncoder.class, "sharpenLevel"), 0f);

        streaming.stopRecording();
        assertEquals("stop", recorder.await(State.MSG_STOP));
        await(() -> !audio.encoding && !video.isEncoding());
        assertNull(ReflectionHelpers.getField(audio, "codec"));
        assertNull(ReflectionHelpers.getField(video, "eglSurface"));
        int length = publishedText("live/gl-publish").length();
        StreamingTestSupport.sleep(100);
        assertEquals(length, publishedText("live/gl-publish").length());
    }

}
