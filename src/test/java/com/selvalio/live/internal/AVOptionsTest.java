/*
 * Checks AVOptions.fromProfile. The RTMP output URL is joined from the stream's domain (port
 * included) and its id. Incomplete streams and orientations other than 0 and 1 raise
 * IllegalArgumentException with exact messages.
 */
package com.selvalio.live.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.selvalio.live.UStreamingProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AVOptionsTest {
    private static AVOptions fromStream(UStreamingProfile.Stream stream, int orientation) {
        return AVOptions.fromProfile(new UStreamingProfile.Builder().setStream(stream)
                .setVideoCaptureOrientation(orientation).build(), null);
    }

    @Test
    public void publishUrlIsBuiltFromDomainPortAndStreamId() {
        // The port stays in outputUrl but not in domain; the leading slash of "/s2" is not
        // doubled.
        AVOptions options = fromStream(new UStreamingProfile.Stream("live.example:1935", "app/s1"), 0);
        assertEquals("rtmp://live.example:1935/app/s1", options.outputUrl);
        assertEquals("live.example", options.domain);
        assertEquals("rtmp://live.example/s2", fromStream(new UStreamingProfile.Stream("live.example", "/s2"), 1).outputUrl);
    }

    @Test
    public void incompleteStreamsAndBadOrientationsAreRefused() {
        String streamMessage = "sorry, publish domain is null, please new UStreamingProfile.Stream(domain, id) to init.";
        // Each row is stream, orientation and expected message. A null stream, a blank domain and
        // an empty id share one message.
        Object[][] cases = {
                {null, 1, streamMessage},
                {new UStreamingProfile.Stream(" ", "id"), 1, streamMessage},
                {new UStreamingProfile.Stream("live.example", ""), 1, streamMessage},
                {new UStreamingProfile.Stream("live.example", "id"), 2, "sorry, screen recording orientation just support "
                        + "UStreamingProfile.ORIENTATION_PORTRAIT or UStreamingProfile.ORIENTATION_LANDSCAPE"},
        };
        for (Object[] c : cases) {
            try {
                fromStream((UStreamingProfile.Stream) c[0], (Integer) c[1]);
                // fail throws AssertionError, which the catch below does not take, so a case that
                // fromProfile accepts fails the test.
                fail("refused: " + c[2]);
            } catch (IllegalArgumentException expected) {
                assertEquals(c[2], expected.getMessage());
            }
        }
    }
}
