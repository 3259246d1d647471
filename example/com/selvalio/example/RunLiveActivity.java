/*
 * Runs the example Activity under Robolectric through create, resume, publish, stop and teardown.
 * It pauses between steps so the SDK's worker threads and the main looper both get time to deliver
 * the listener's callbacks.
 */
package com.selvalio.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selvalio.live.StreamingTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Runs LiveActivity under Robolectric (README: the example command) with the stand-ins: the
 * access server refuses to publish, as it always does here, so the listener hears the preview
 * start and the refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class RunLiveActivity {
    @Test
    public void run() {
        // Installed before the Activity is built, because onCreate already creates the streaming
        // instance.
        StreamingTestSupport.installDevice();
        ActivityController<LiveActivity> app = Robolectric.buildActivity(LiveActivity.class).setup();
        settle();
        app.get().startPublishing();
        settle();
        app.get().stopPublishing();
        // Pausing and destroying forward to the SDK, and the final settle lets its worker thread
        // handle those steps.
        app.pause().stop().destroy();
        settle();
    }

    /** Lets the SDK's threads and the app's main thread run for a second. */
    private static void settle() {
        // Twenty rounds of a 50 ms real sleep plus 50 ms of main-looper time give about one second
        // each time.
        for (int i = 0; i < 20; i++) {
            StreamingTestSupport.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
