package com.selvalio.player.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.selvalio.live.StreamingTestSupport;
import com.selvalio.player.internal.http.InnerVideoHttpApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UVideoHttpApiTest {
    private static final String DOMAIN = "vod.selvalio.example";

    @Test
    public void getVideoInfoPostsTheRequestAndReturnsTheServersBody() throws Exception {
        String body = UVideoHttpApi.getVideoInfo(DOMAIN, "movies/trailer.mp4");
        assertEquals(0, new JSONObject(body).getInt("retcode"));
        String[] requests = StreamingTestSupport.received("GetVideoInfo").split("\n");
        JSONObject request = new JSONObject(requests[requests.length - 1]);
        assertEquals(DOMAIN, request.getString("domain"));
        assertEquals("movies/trailer.mp4", request.getString("file_path"));
        assertEquals("1.3.3", request.getString("version"));
        // The timestamp is sent as a string of milliseconds and must lie within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(request.getString("timestamp"))) < 60000);
        // The rkey is held by the InnerVideoHttpApi singleton. It must be 32 uppercase hex
        // characters, and the same value must go out in the request.
        String rkey = InnerVideoHttpApi.getInstance().rkey;
        assertTrue(rkey.matches("[0-9A-F]{32}"));
        assertEquals(rkey, request.getString("rkey"));
    }

    @Test
    public void videoInfoFromCloudKnownUnknownAndBroken() {
        UVideoInfo info = UVideoHttpApi.getVideoInfoFromCloud(DOMAIN, "movies/trailer.mp4");
        assertTrue(info.isLoadSuccess());
        assertEquals(DOMAIN, info.getDomain());
        assertEquals(125, info.getDuration());
        assertTrue(info.isOpenFlashP2p());
        assertEquals(3, info.getVideoDefinitions().size());
        assertEquals("fhd", info.getVideoDefinitions().get(0).type);
        assertEquals("sd", info.getVideoDefinitions().get(2).type);
        assertEquals("hd", info.getDefaultDefinition().type);
        // The flagged default "hd" sits at index 1, between "fhd" at 0 and "sd" at 2.
        assertEquals(1, info.getDefaultDefintionIndex());
        assertTrue(info.getDrmData().isOpen);
        assertEquals("3f9a0c", info.getDrmData().xkey);

        UVideoInfo unknown = UVideoHttpApi.getVideoInfoFromCloud(DOMAIN, "movies/none.mp4");
        assertFalse(unknown.isLoadSuccess());
        assertEquals(404, unknown.getRetCode());
        assertEquals("video not found", unknown.getMsg());

        assertNull(UVideoInfo.parse("<html>not json</html>"));
        // With no definition flagged, the default is "b", the 720 one rather than the 360 one, and
        // its index is 0. Without DRM fields, getDrmData is null.
        UVideoInfo unflagged = UVideoInfo.parse("{\"multi_rate_info\":[{\"type\":\"a\",\"height\":360},"
                + "{\"type\":\"b\",\"height\":720}]}");
        assertEquals("b", unflagged.getDefaultDefinition().type);
        assertEquals(0, unflagged.getDefaultDefintionIndex());
        assertNull(unflagged.getDrmData());
    }

    @Test
    public void parcelablesRoundTrip() {
        UVideoInfo info = UVideoHttpApi.getVideoInfoFromCloud(DOMAIN, "movies/trailer.mp4");
        // The rkey is changed before writing, so the round trip carries a value set after parsing.
        info.getDrmData().rkey = "00FF";
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // CREATOR must read the fields back in the order writeToParcel wrote them, or the values
        // below land in the wrong fields.
        UVideoInfo copy = UVideoInfo.CREATOR.createFromParcel(parcel);
        assertEquals(info.getDuration(), copy.getDuration());
        assertEquals(info.getDomain(), copy.getDomain());
        assertEquals(3, copy.getVideoDefinitions().size());
        UVideoDefinition tallest = copy.getVideoDefinitions().get(0);
        assertEquals("movies/trailer_1080.mp4", tallest.filePath);
        assertEquals(1920, tallest.width);
        assertTrue(copy.getDefaultDefinition().isDefault);
        assertEquals("00FF", copy.getDrmData().rkey);
        assertTrue(copy.getDrmData().isOpen);
        assertTrue(copy.isLoadSuccess());
    }
}
