/*
 * Checks how UStreamingProfile.Builder fills unset values, chooses a concrete resolution for
 * RATIO_AUTO from the screen shape and encoder type, and keeps only valid camera ids. It also
 * checks how Stream trims and compares its domain and id. autoProfile sets Robolectric's screen
 * qualifiers just before building, so the builder sees the screen that was just configured.
 */
package com.selvalio.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.selvalio.live.internal.api.EasyStreaming;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UStreamingProfileTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private UStreamingProfile autoProfile(String screen, int orientation) {
        // Qualifiers must be set before build(), which is when the ratio is chosen; the setting
        // stays for the rest of the test.
        RuntimeEnvironment.setQualifiers(screen);
        return new UStreamingProfile.Builder().setContext(context)
                .setEncodeType(EasyStreaming.UEncodingType.MEDIA_CODEC)
                .setVideoCaptureOrientation(orientation).build();
    }

    @Test
    public void defaultsFillEveryUnsetValue() {
        UStreamingProfile profile = UStreamingProfile.Builder.createDefault();
        assertEquals(UStreamingProfile.VIDEO_BITRATE_NORMAL, profile.getVideoBitrate());
        assertEquals(15, profile.getVideoFrameRate());
        assertEquals(UStreamingProfile.AUDIO_BITRATE_NORMAL, profile.getAudioBitrate());
        assertEquals(UStreamingProfile.ORIENTATION_PORTRAIT, profile.getVideoCaptureOrientation());
        assertEquals(UStreamingProfile.CAMERA_FACING_FRONT, profile.getCameraId());
        assertEquals(EasyStreaming.UEncodingType.MEDIA_CODEC, profile.getEncodeType());
        assertEquals(UStreamingProfile.Resolution.RATIO_AUTO, profile.resolution);
        assertNull(profile.getStream());
    }

    @Test
    public void ratioAutoIsChosenFromTheScreenForMediaCodec() {
        // exact 9:16 portrait, exact 4:3 landscape, nearest (1:2 is nearer 9:16)
        assertEquals(UStreamingProfile.Resolution.RATIO_16x9,
                autoProfile("w360dp-h640dp-port-mdpi", UStreamingProfile.ORIENTATION_PORTRAIT).resolution);
        assertEquals(UStreamingProfile.Resolution.RATIO_4x3,
                autoProfile("w640dp-h480dp-land-mdpi", UStreamingProfile.ORIENTATION_LANDSCAPE).resolution);
        // 360/720 = 0.5 is 0.0625 from 9/16 = 0.5625 but 0.25 from 3/4, so RATIO_16x9 wins.
        assertEquals(UStreamingProfile.Resolution.RATIO_16x9,
                autoProfile("w360dp-h720dp-port-mdpi", UStreamingProfile.ORIENTATION_PORTRAIT).resolution);
        // 672/1024 = 0.65625 lies exactly halfway between 3/4 and 9/16: the tie goes to 4:3
        assertEquals(UStreamingProfile.Resolution.RATIO_4x3,
                autoProfile("w672dp-h1024dp-port-mdpi", UStreamingProfile.ORIENTATION_PORTRAIT).resolution);
        // For MEDIA_X264 a requested RATIO_16x9_HIGH is not kept: the profile falls back to
        // RATIO_4x3 with a 640-pixel capture width.
        UStreamingProfile x264 = new UStreamingProfile.Builder().setContext(context)
                .setEncodeType(EasyStreaming.UEncodingType.MEDIA_X264)
                .setResolution(UStreamingProfile.Resolution.RATIO_16x9_HIGH).build();
        assertEquals(UStreamingProfile.Resolution.RATIO_4x3, x264.resolution);
        assertEquals(640, x264.getVideoCaptureWidth());
    }

    @Test
    public void cameraIdAndStreamRules() {
        // Only ids 0 and 1 are taken. 5 on a fresh builder leaves the front-camera default, and 7
        // after 0 keeps 0, which reads back as CAMERA_FACING_BACK.
        UStreamingProfile profile = new UStreamingProfile.Builder().setCameraId(5).build();
        assertEquals(UStreamingProfile.CAMERA_FACING_FRONT, profile.getCameraId());
        assertEquals(UStreamingProfile.CAMERA_FACING_BACK,
                new UStreamingProfile.Builder().setCameraId(0).setCameraId(7).build().getCameraId());

        // Both fields are trimmed, and a Stream equals another built from the same trimmed values.
        UStreamingProfile.Stream trimmed = new UStreamingProfile.Stream(" live.example ", " abc ");
        assertEquals("live.example", trimmed.getPublishDomain());
        assertEquals("abc", trimmed.getStreamId());
        assertEquals(trimmed, new UStreamingProfile.Stream("live.example", "abc"));
        // With only a domain, each Stream gets its own freshly made 36-character id, so two built
        // from the same domain are unequal.
        assertNotEquals(new UStreamingProfile.Stream("live.example"), new UStreamingProfile.Stream("live.example"));
        assertEquals(36, new UStreamingProfile.Stream("live.example").getStreamId().length());
    }
}
