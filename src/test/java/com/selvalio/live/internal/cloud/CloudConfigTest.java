package com.selvalio.live.internal.cloud;

import static com.selvalio.live.StreamingTestSupport.await;
import static com.selvalio.live.StreamingTestSupport.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvalio.live.StreamingTestSupport;
import com.selvalio.live.StreamingTestSupport.Recorder;
import com.selvalio.live.UEasyStreaming;
import com.selvalio.live.internal.AVOptions;
import com.selvalio.live.internal.api.EasyStreaming.State;
import com.selvalio.live.internal.api.EasyStreaming.UEncodingType;
import com.selvalio.live.internal.model.CloudConfig;
import com.selvalio.live.internal.model.ReportData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CloudConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * getInstance runs before DeviceAdapter.context is read, and the preferences file opened here
     * is the one the sync fills, as the content and expires checks below show.
     */
    private static SharedPreferences cache() {
        DeviceAdapter.getInstance(RuntimeEnvironment.getApplication());
        return DeviceAdapter.context.getSharedPreferences("ucloud_device_adapter", 0);
    }

    /**
     * The count is for the whole run, not per test, which is why the test measures it against a
     * baseline.
     */
    private static int asked() {
        return StreamingTestSupport.receivedCount("get_device_info");
    }

    /**
     * Clearing after each test stops a fresh cache left by one test from holding back the fetch in
     * the next.
     */
    @After
    public void clearCache() {
        cache().edit().clear().commit();
    }

    @Test
    public void syncFetchesThisDeviceIntoTheCacheHonoursExpiryAndTheNextSessionAppliesIt() throws Exception {
        ShadowBuild.setBrand("selvalio-lab");
        ShadowBuild.setModel("SL-1");
        int before = asked();
        UEasyStreaming.syncMobileConfig(context, 3600);
        // The sync runs in the background, so this polls until the cached content is no longer
        // empty.
        await(() -> !cache().getString("content", "").isEmpty());
        assertEquals(before + 1, asked());
        String[] requests = received("get_device_info").split("\n");
        JSONObject request = new JSONObject(requests[requests.length - 1]);
        assertEquals("selvalio-lab", request.getString("brand"));
        assertEquals("SL-1", request.getString("model"));
        // "expires" holds the 3600 seconds as milliseconds, 3600 × 1000 = 3600000, which is a
        // duration rather than a point in time.
        assertEquals(3600000L, cache().getLong("expires", 0));

        // The cache is still fresh, so after waiting 500 ms the count must not have moved.
        UEasyStreaming.syncMobileConfig(context, 3600);
        StreamingTestSupport.sleep(500);
        assertEquals("a fresh cache is kept", before + 1, asked());
        // A lifetime of 0 fetches again even though a cache is present, and a true third argument
        // fetches again even with a fresh cache, after which expires is written once more.
        UEasyStreaming.syncMobileConfig(context, 0);
        await(() -> asked() == before + 2);
        UEasyStreaming.syncMobileConfig(context, 3600, true);
        await(() -> asked() == before + 3 && cache().getLong("expires", 0) == 3600000L);

        StreamingTestSupport.installDevice();
        Recorder recorder = new Recorder();
        UEasyStreaming streaming = UEasyStreaming.Factory.newInstance(
                StreamingTestSupport.profile(UEncodingType.MEDIA_CODEC, "live/cloud").build());
        streaming.addListener(recorder);
        // onResume applies the cached device entry: the profile asked for MEDIA_CODEC, the cloud
        // switches it to MEDIA_X264, and MSG_CODEC_TYPE_CHANGED reports 0.
        streaming.onResume();
        assertEquals(0, recorder.await(State.MSG_CODEC_TYPE_CHANGED));
        AVOptions session = ReflectionHelpers.getField(ReflectionHelpers.getField(streaming, "controller"), "session");
        assertEquals(UEncodingType.MEDIA_X264, session.encodeType);
        assertEquals(320, session.videoCaptureWidth);
        assertEquals(240, session.videoOutputHeight);
        assertEquals(200, session.videoBitrate);
        assertEquals(256, session.audioBitrate);
        assertEquals(90, session.faceFrontCameraRotateAngle);
        assertEquals("rtmp://" + StreamingTestSupport.DOMAIN + "/live", session.rtmpTcUrl);
    }

    @Test
    public void parseKeepsTheLocalCodecUnlessTheCloudChoosesAndRefusesBrokenJson() {
        String json = "{\"retcode\":0,\"config_from_cloud\":1,\"codectype_from_cloud\":0,\"mediacodec\":{"
                + "\"video_capture_width\":1280,\"video_bitrate\":50,"
                + "\"face_back\":{\"portrait\":{\"rotate_angle\":90},\"landspace\":{\"rotate_angle\":0}},"
                + "\"face_front\":{\"portrait\":{\"rotate_angle\":270},\"landspace\":{\"rotate_angle\":180}}}}";
        // codectype_from_cloud is 0, so the local MEDIA_CODEC is kept. With a second argument of 0
        // the landspace angles are applied (front 180, back 0), not the portrait ones.
        CloudConfig config = CloudConfig.parse(UEncodingType.MEDIA_CODEC, 0, json);
        assertEquals(0, config.retCode);
        assertEquals(UEncodingType.MEDIA_CODEC, config.config.encodeType);
        assertEquals(1280, config.config.videoCaptureWidth);
        assertEquals(180, config.config.faceFrontCameraRotateAngle);
        assertEquals(0, config.config.faceBackCameraRotateAngle);
        // Input that is not JSON gives retcode -1002. A body holding only retcode gives
        // configFromCloud 0.
        assertEquals(-1002, CloudConfig.parse(UEncodingType.MEDIA_CODEC, 1, "not json").retCode);
        assertEquals(0, CloudConfig.parse(UEncodingType.MEDIA_X264, 1, "{\"retcode\":0}").configFromCloud);
        // -1002 also comes back when there is no object for the chosen codec, or when the codec
        // object lacks face_back and face_front.
        assertEquals("no object for the chosen codec", -1002, CloudConfig.parse(UEncodingType.MEDIA_X264, 1, json).retCode);
        assertEquals("no camera faces", -1002, CloudConfig.parse(UEncodingType.MEDIA_CODEC, 1,
                "{\"retcode\":0,\"config_from_cloud\":1,\"mediacodec\":{\"video_bitrate\":50}}").retCode);
    }

    @Test
    public void aReportReachesTheReportServerWithTheValuesSet() throws Exception {
        ReportData data = new ReportData();
        data.host = StreamingTestSupport.DOMAIN;
        data.version = "1.3.3";
        data.timestamp = "1700000000";
        data.pid = "session-1";
        data.env = "android_15";
        assertTrue(ReportClient.sendReport(data));
        String[] reports = received("report").split("\n");
        assertEquals("host=" + StreamingTestSupport.DOMAIN + "&step=0&pid=session-1&version=1.3.3&env=android_15"
                + "&platform=0&timestamp=1700000000&protocol=0&network=0&bi=0&bt=0&", reports[reports.length - 1]);
    }
}
