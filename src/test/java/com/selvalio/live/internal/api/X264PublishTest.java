package com.selvalio.live.internal.api;

import static com.selvalio.live.StreamingTestSupport.await;
import static com.selvalio.live.StreamingTestSupport.publishedText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selvalio.live.StreamingTestSupport;
import com.selvalio.live.StreamingTestSupport.Recorder;
import com.selvalio.live.UEasyStreaming;
import com.selvalio.live.internal.AVOptions;
import com.selvalio.live.internal.MediaX264Muxer;
import com.selvalio.live.internal.api.EasyStreaming.State;
import com.selvalio.live.internal.api.EasyStreaming.UEncodingType;
import com.selvalio.live.internal.codec.muxer.X264Encoder;
import com.selvalio.live.internal.preview.CameraPreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

/** The software path: CameraPreview, X264Encoder and the native muxer (its stand-in writes the stream to a file). */
@RunWith(RobolectricTestRunner.class)
public class X264PublishTest {
    private final Recorder recorder = new Recorder();
    private UEasyStreaming streaming;
    private EasyStreamingController controller;

    @Before
    public void setUp() {
        StreamingTestSupport.installDevice();
    }

    private CameraPreview preview(String streamId) {
        streaming = StreamingTestSupport.previewed(UEncodingType.MEDIA_X264, streamId, recorder);
        controller = ReflectionHelpers.getField(streaming, "controller");
        surfaceComes();
        return (CameraPreview) controller.renderer;
    }

    private void surfaceComes() {
        SurfaceView view = (SurfaceView) controller.session.aspectFrameLayout.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private static Camera camera(CameraPreview preview) {
        return ReflectionHelpers.getField(preview, "camera");
    }

    @Test
    public void surfaceOpensTheCameraAtTheCaptureSizeAndPauseReleasesIt() {
        CameraPreview preview = preview("live/camera");
        Camera camera = camera(preview);
        assertEquals(1, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals(480, parameters.getPreviewSize().height);
        assertEquals(15, parameters.getPreviewFrameRate());
        assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
        assertEquals(2, shadowOf(camera).getAddedCallbackBuffers().size());
        assertEquals(640 * 480 * 3 / 2, shadowOf(camera).getAddedCallbackBuffers().get(0).length);
        assertTrue(shadowOf(camera).isPreviewing());

        streaming.onPause();
        await(() -> shadowOf(camera).isReleased());
        assertNull(camera(preview));
    }

    @Test
    public void aCameraThatFailsToStartIsReleasedAndTheNextSurfaceOpensItAgain() {
        org.robolectric.shadows.ShadowCamera.clearCameraInfo();
        CameraPreview preview = preview("live/no-front-camera");
        assertNull(camera(preview));
        StreamingTestSupport.installDevice();
        surfaceComes();
        assertTrue(shadowOf(camera(preview)).isPreviewing());
    }

    @Test
    public void startPublishesOptionsFramesAndAudioAfterTheMuxerStarted() throws Exception {
        CameraPreview preview = preview("live/x264");
        UEasyStreamingTest.startBehindTheLicenceCheck(controller);
        assertEquals("prepare successed", recorder.await(State.MSG_PREPARED_SUCCESSED));
        assertEquals("start recording", recorder.await(State.MSG_START_RECORDING));

        byte[] frame = new byte[640 * 480 * 3 / 2];
        shadowOf(camera(preview)).invokePreviewCallback(frame);
        await(() -> publishedText("live/x264").contains("push_audio"));
        String text = publishedText("live/x264");
        for (String option : new String[]{"output_url=rtmp://publish.selvalio.example/live/x264",
                "rtmp_tcurl=rtmp://publish.selvalio.example/live", "vid_hw_mediacodec=0",
                "vid_sw_width=640,640", "vid_sw_height=480,480", "vid_rotation_chg=270",
                "vid_sw_bitrate=409600", "aud_sw_bitrate=131072", "vid_src_color_fmt=nv21",
                "vid_dst_color_fmt=yuv420p", "aud_sw_sample_rate=44100", "aud_sw_channels=2"}) {
            assertTrue(option, text.contains("meta " + option + "\n"));
        }
        assertTrue(text.matches("(?s).*push_video \\d+ 460800\n.*"));
        assertTrue(text.matches("(?s).*push_audio \\d+ 4096\n\u0011{4096}.*"));

        streaming.mute(true);
        int muted = text.length();
        await(() -> publishedText("live/x264").substring(muted).matches("(?s).*push_audio \\d+ 4096\n\u0000{4096}.*"));

        preview.switchCamera(5);
        assertEquals(1, controller.session.cameraId);
        preview.switchCamera(0);
        assertEquals(0, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        assertTrue(publishedText("live/x264").endsWith("meta vid_rotation_chg=90\n") || publishedText("live/x264").contains("meta vid_rotation_chg=90\npush"));
        Camera back = camera(preview);
        assertFalse(preview.toggleFlash());
        shadowOf(back.getParameters()).setSupportedFlashModes("off", "torch");
        assertTrue(preview.toggleFlash());
        assertEquals("torch", back.getParameters().getFlashMode());

        X264Encoder encoder = ReflectionHelpers.getField(preview, "recorder");
        streaming.stopRecording();
        recorder.await(State.MSG_STOP);
        await(() -> ReflectionHelpers.<Long>getField(encoder.muxer, "mNativeMediaExter") == 0L);
        int length = publishedText("live/x264").length();
        shadowOf(camera(preview)).invokePreviewCallback(frame);
        preview.stop();
        assertEquals(length, publishedText("live/x264").length());
    }

    @Test
    public void aStartThatCannotOpenItsTargetReportsPrepareFailed() {
        preview("/");
        controller.workHandler.post(controller.renderer::start);
        assertEquals("prepare failed: unknown error:-22", recorder.await(State.MSG_PREPARED_FAILED));
        assertFalse(streaming.isRecording());
    }

    @Test
    public void encoderRoundsOutputSizesAndMuxerBlocksAreCounted() throws Exception {
        AVOptions options = AVOptions.createDefaults();
        options.outputUrl = "rtmp://publish.selvalio.example/live/sizes";
        options.encodeType = UEncodingType.MEDIA_X264;
        options.videoOutputWidth = 478;
        options.videoOutputHeight = 700;
        X264Encoder encoder = new X264Encoder();
        encoder.config = options;
        encoder.startRecording();
        assertTrue(encoder.isActive());
        String text = publishedText("live/sizes");
        assertTrue(text.contains("meta vid_sw_width=640,476\n"));
        assertTrue(text.contains("meta vid_sw_height=480,480\n"));

        preview("live/blocks");
        UEasyStreamingTest.startBehindTheLicenceCheck(controller);
        MediaX264Muxer muxer = ReflectionHelpers.<X264Encoder>getField(controller.renderer, "recorder").muxer;
        for (int i = 0; i < 2; i++) {
            ReflectionHelpers.callStaticMethod(MediaX264Muxer.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(muxer)),
                    ClassParameter.from(int.class, State.MSG_NETOWRK_BLOCKS), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        }
        assertEquals(1, recorder.await(State.MSG_NETOWRK_BLOCKS));
        assertEquals(1, streaming.getNetworkUnstableStats());
    }
}
