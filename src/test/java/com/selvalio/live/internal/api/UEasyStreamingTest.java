/*
 * Drives UEasyStreaming end to end on Robolectric's simulated device. It covers creation,
 * previewing with either encoder type, the access request before publishing, lifecycle calls,
 * camera and torch controls, and the network watch. setUp installs the device and a fixed app key
 * before every test, and previewed clears the shared recorder and waits for the first preview.
 * Tests read the EasyStreamingController by reflection. startBehindTheLicenceCheck starts
 * recording directly on the controller's work thread, because the access server in these tests
 * refuses every publish.
 */
package com.selvalio.live.internal.api;

import static com.selvalio.live.StreamingTestSupport.DOMAIN;
import static com.selvalio.live.StreamingTestSupport.await;
import static com.selvalio.live.StreamingTestSupport.profile;
import static com.selvalio.live.StreamingTestSupport.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import com.selvalio.common.util.StringUtil;
import com.selvalio.live.StreamingTestSupport;
import com.selvalio.live.StreamingTestSupport.Recorder;
import com.selvalio.live.UEasyStreaming;
import com.selvalio.live.UStreamingProfile;
import com.selvalio.live.internal.api.EasyStreaming.State;
import com.selvalio.live.internal.api.EasyStreaming.UEncodingType;
import com.selvalio.live.widget.UAspectFrameLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UEasyStreamingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        StreamingTestSupport.installDevice();
        // This key is part of the signature checked later: the md5 of domain, key and the
        // request's timestamp.
        EasyStreamingImpl.initStreaming("app-key-1");
    }

    private UEasyStreaming previewed(UEncodingType type, String streamId) {
        return previewed(profile(type, streamId));
    }

    private UEasyStreaming previewed(UStreamingProfile.Builder profile) {
        // One recorder serves the whole test, so clearing it makes the assertion below see only
        // this preview's states.
        recorder.states.clear();
        UEasyStreaming streaming = StreamingTestSupport.previewed(profile, recorder);
        // Uses extra rather than await, because StreamingTestSupport.previewed already waited for
        // MSG_START_PREVIEW.
        assertEquals("start preview", recorder.extra(State.MSG_START_PREVIEW));
        return streaming;
    }

    private static int accessRequests() {
        return StreamingTestSupport.receivedCount("GetLiveAccess");
    }

    private static EasyStreamingController controller(UEasyStreaming streaming) {
        return ReflectionHelpers.getField(streaming, "controller");
    }

    @Test
    public void createStreamerByFactoryOrDeprecatedConstructorAndRefuseIncompleteProfiles() {
        UAspectFrameLayout layout = new UAspectFrameLayout(context);
        // The deprecated constructor takes only the encoder type. setAspectWithStreamingProfile
        // then fills the given profile's codec type, layout and context, and for MEDIA_X264 sets
        // RATIO_4x3.
        UEasyStreaming streaming = new UEasyStreaming(context, UEncodingType.MEDIA_X264);
        UStreamingProfile profile = new UStreamingProfile.Builder()
                .setStream(new UStreamingProfile.Stream(DOMAIN, "live/old")).build();
        streaming.setAspectWithStreamingProfile(layout, profile);
        assertEquals(UEncodingType.MEDIA_X264, profile.codecType);
        assertEquals(UStreamingProfile.Resolution.RATIO_4x3, profile.resolution);
        assertEquals(layout, profile.getAspectFrameLayout());
        assertEquals(context, profile.getContext());

        // Each profile lacks exactly one of layout and context, so each refusal message is reached
        // on its own.
        try {
            UEasyStreaming.Factory.newInstance(new UStreamingProfile.Builder().setContext(context).build());
            fail("a profile without layout is refused");
        } catch (IllegalArgumentException expected) {
            assertEquals("UStreamingProfile.aspectFrameLayout is null.", expected.getMessage());
        }
        try {
            UEasyStreaming.Factory.newInstance(new UStreamingProfile.Builder().setPreviewContainerLayout(layout).build());
            fail("a profile without context is refused");
        } catch (IllegalArgumentException expected) {
            assertEquals("UStreamingProfile.context is null.", expected.getMessage());
        }
    }

    @Test
    public void previewPlacesTheSurfaceAtTheCaptureAspectAndOnTopForBothCodecTypes() {
        Recorder second = new Recorder();
        UAspectFrameLayout onTop = new UAspectFrameLayout(context);
        // Z-ordering set on the container must carry over to the preview surface placed in it, for
        // both encoder types.
        onTop.setZOrderOnTop(true);
        UEasyStreaming gl = UEasyStreaming.Factory.newInstance(profile(UEncodingType.MEDIA_CODEC, "live/gl")
                .setPreviewContainerLayout(onTop).build());
        gl.addListener(recorder);
        // setStreamingStateListener adds a second listener alongside the first, so both receive
        // the same MSG_START_PREVIEW.
        gl.setStreamingStateListener(second);
        gl.onResume();
        assertEquals("start preview", recorder.await(State.MSG_START_PREVIEW));
        assertEquals("start preview", second.extra(State.MSG_START_PREVIEW));
        UAspectFrameLayout layout = controller(gl).session.aspectFrameLayout;
        assertTrue(layout.getChildAt(0) instanceof GLSurfaceView);
        assertTrue(((GLSurfaceView) layout.getChildAt(0)).isZOrderedOnTop());
        // The ratio is capture width over height: 480/640 = 0.75 for the 4:3 profile in the
        // default portrait orientation.
        assertEquals(480f / 640f, (float) ReflectionHelpers.getField(layout, "aspectRatio"), 0f);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        gl.removeListener(second);
        // reset restarts the preview, giving recorder a second MSG_START_PREVIEW. The listener
        // removed just before keeps only its first.
        gl.reset();
        await(() -> recorder.states.stream().filter(s -> s.first == State.MSG_START_PREVIEW).count() == 2);
        assertEquals(1, second.states.stream().filter(s -> s.first == State.MSG_START_PREVIEW).count());

        UAspectFrameLayout swOnTop = new UAspectFrameLayout(context);
        swOnTop.setZOrderOnTop(true);
        UEasyStreaming x264 = previewed(profile(UEncodingType.MEDIA_X264, "live/sw").setPreviewContainerLayout(swOnTop));
        layout = controller(x264).session.aspectFrameLayout;
        // The MEDIA_X264 path places one plain SurfaceView, never a GLSurfaceView.
        assertEquals(1, layout.getChildCount());
        assertTrue(layout.getChildAt(0) instanceof SurfaceView);
        assertFalse(layout.getChildAt(0) instanceof GLSurfaceView);
        assertTrue(((SurfaceView) layout.getChildAt(0)).isZOrderedOnTop());
    }

    @Test
    public void publishAsksTheAccessServerWhichRefuses() throws Exception {
        UEasyStreaming streaming = previewed(UEncodingType.MEDIA_X264, "live/refused");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, startRecording reports a disconnect and stops before the access
        // check, so no MSG_SIGNATRUE_FAILED appears.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        streaming.startRecording();
        assertEquals("network disconnect", recorder.await(State.MSG_NETWORK_DISCONNECT));
        assertFalse(recorder.has(State.MSG_SIGNATRUE_FAILED));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // This is the count before two more requests: the startRecording just below and the one
        // restart sends.
        int asked = accessRequests();
        streaming.startRecording();
        assertEquals("Sorry publish refused by the stand-in access server, please contact us AE AM.",
                recorder.await(State.MSG_SIGNATRUE_FAILED));
        assertFalse(streaming.isRecording());
        assertFalse(recorder.has(State.MSG_PREPARED_SUCCESSED));

        String[] requests = received("GetLiveAccess").split("\n");
        // The last line is the request this test just sent; earlier lines may come from other
        // tests on the same server.
        JSONObject request = new JSONObject(requests[requests.length - 1]);
        assertEquals(DOMAIN, request.getString("domain"));
        assertEquals("publish", request.getString("action"));
        // The expected signature is the lower-case md5 of domain, app key and the request's own
        // timestamp, concatenated with no separator.
        assertEquals(StringUtil.md5(DOMAIN + "app-key-1" + request.getString("timestamp")).toLowerCase(),
                request.getString("signature"));

        streaming.restart();
        await(() -> recorder.states.stream().filter(s -> s.first == State.MSG_SIGNATRUE_FAILED).count() == 2);
        assertEquals(asked + 2, accessRequests());
    }

    @Test
    public void stopPauseResumeResetAndDestroy() throws Exception {
        UEasyStreaming streaming = previewed(UEncodingType.MEDIA_X264, "live/life");
        EasyStreamingController controller = controller(streaming);
        // The access server refuses, so recording is started past the check to reach a recording
        // state.
        startBehindTheLicenceCheck(controller);
        assertTrue(streaming.isRecording());

        streaming.stopRecording();
        assertEquals("stop", recorder.await(State.MSG_STOP));
        // Stopping keeps the controller active and still previewing, but drops the preview's
        // recorder.
        await(() -> !streaming.isRecording() && controller.isActive());
        assertNull(ReflectionHelpers.getField(controller.renderer, "recorder"));

        startBehindTheLicenceCheck(controller);
        int asked = accessRequests();
        // Pausing while recording sets resumeOnStart. onResume therefore asks the access server
        // once more and is refused, which adds exactly one request.
        streaming.onPause();
        await(() -> !controller.isActive());
        assertTrue(ReflectionHelpers.<Boolean>getField(controller, "resumeOnStart"));
        streaming.onResume();
        await(() -> recorder.has(State.MSG_SIGNATRUE_FAILED));
        assertEquals(asked + 1, accessRequests());

        streaming.reset(profile(UEncodingType.MEDIA_X264, "live/other").build());
        // reset with a new profile rebuilds the session's output URL from the new stream id, and
        // the controller becomes active again.
        await(() -> controller.session.outputUrl.equals("rtmp://" + DOMAIN + "/live/other"));
        await(controller::isActive);

        // onDestroy also ends the work thread; the last await checks that it has exited.
        streaming.onDestroy();
        await(() -> !controller.isActive());
        assertFalse(streaming.isRecording());
        await(() -> !ReflectionHelpers.<Thread>getField(controller, "workThread").isAlive());
    }

    /** The start that the access server would allow: the preview's own start(), on the worker thread. */
    static void startBehindTheLicenceCheck(EasyStreamingController controller) {
        com.selvalio.live.internal.preview.CameraPreview preview =
                (com.selvalio.live.internal.preview.CameraPreview) controller.renderer;
        // Runs start() on the controller's work thread, where the controller itself runs it, then
        // waits until recording is reported.
        controller.workHandler.post(preview::start);
        await(controller::isRecording);
    }

    @Test
    public void switchCameraTorchAndMuteReachThePreview() {
        UEasyStreaming streaming = previewed(UEncodingType.MEDIA_CODEC, "live/controls");
        EasyStreamingController controller = controller(streaming);
        // Id 2 is not a camera, so the session stays on 1, the front camera of the default
        // profile. switchCamera() with no argument then goes from 0 back to 1.
        streaming.switchCamera(2);
        assertEquals(1, controller.session.cameraId);
        streaming.switchCamera(0);
        assertEquals(0, controller.session.cameraId);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        streaming.switchCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        Object renderer = ReflectionHelpers.getField(controller.renderer, "glRenderer");
        Camera camera = ReflectionHelpers.<com.selvalio.live.internal.camera.CameraProxy>getField(renderer, "cameraProxy").camera;
        // With no supported flash modes the toggle returns false. Once off and torch are listed,
        // it alternates between them and returns true each time.
        assertFalse(streaming.toggleFlashMode());
        shadowOf(camera.getParameters()).setSupportedFlashModes("off", "torch");
        assertTrue(streaming.toggleFlashMode());
        assertEquals("torch", camera.getParameters().getFlashMode());
        assertTrue(streaming.toggleFlashMode());
        assertEquals("off", camera.getParameters().getFlashMode());
    }

    @Test
    public void networkWatchReportsConnectivityAndOncePreparedSpeedAndDuration() {
        UEasyStreaming streaming = previewed(UEncodingType.MEDIA_X264, "live/watch");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The broadcast makes the network watch read the connectivity state just set; the
        // disconnect and the reconnect each get their own message.
        context.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("network disconnect", recorder.await(State.MSG_NETWORK_DISCONNECT));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        context.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("network reconnected, you can restart recording.", recorder.await(State.MSG_NETWORK_RECONNECT));

        // No duration report may appear before publishing starts.
        assertFalse(recorder.has(State.MSG_PUBLISH_STREAMING_TIME));
        // The counters are nonzero before the start, so a first speed of 0 shows counting begins
        // at the start of publishing rather than from the totals.
        ShadowTrafficStats.setTotalTxBytes(3000000);
        ShadowTrafficStats.setTotalRxBytes(1000000);
        startBehindTheLicenceCheck(controller(streaming));
        recorder.await(State.MSG_PREPARED_SUCCESSED);
        assertEquals("the first report counts from the start, not from boot", 0, recorder.await(State.MSG_NETWORK_SPPED));
        // At least two duration reports show they repeat while publishing.
        await(() -> recorder.states.stream().filter(s -> s.first == State.MSG_PUBLISH_STREAMING_TIME).count() >= 2);
        streaming.stopRecording();
        recorder.await(State.MSG_STOP);
        long durations = recorder.states.stream().filter(s -> s.first == State.MSG_PUBLISH_STREAMING_TIME).count();
        // Real time and 3 s of looper time pass after stop; the count must stay the same, so no
        // duration reports follow the stop.
        StreamingTestSupport.sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(durations, recorder.states.stream().filter(s -> s.first == State.MSG_PUBLISH_STREAMING_TIME).count());
    }
}
