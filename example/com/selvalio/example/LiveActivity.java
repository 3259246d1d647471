/*
 * Shows a camera preview in a UAspectFrameLayout made in code and drives one UEasyStreaming object
 * from the Activity lifecycle. onCreate sets the key, builds the profile around the container and
 * creates the instance with a listener. onResume, onPause and onDestroy forward to that instance,
 * and the two public methods start and stop publishing.
 */
package com.selvalio.example;

import android.app.Activity;
import android.os.Bundle;

import com.selvalio.live.UEasyStreaming;
import com.selvalio.live.UStreamingProfile;
import com.selvalio.live.widget.UAspectFrameLayout;

/** An app's part: a screen that previews the front camera and publishes it. */
public class LiveActivity extends Activity {
    private UEasyStreaming streaming;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container is empty here; the SDK adds its own preview surface inside it.
        UAspectFrameLayout preview = new UAspectFrameLayout(this);
        setContentView(preview);

        UEasyStreaming.initStreaming("your-app-key");
        UStreamingProfile profile = new UStreamingProfile.Builder()
                .setContext(this)
                .setPreviewContainerLayout(preview)
                .setStream(new UStreamingProfile.Stream("publish.selvalio.example", "live/example"))
                .build();
        streaming = UEasyStreaming.Factory.newInstance(profile);
        streaming.addListener((state, extra) -> System.out.println("listener: state " + state + ", " + extra));
    }

    @Override
    protected void onResume() {
        super.onResume();
        streaming.onResume();
    }

    /** What a "go live" button does. */
    public void startPublishing() {
        streaming.startRecording();
    }

    /** What a "stop" button does. */
    public void stopPublishing() {
        streaming.stopRecording();
    }

    @Override
    protected void onPause() {
        // Forwarded before super.onPause, so the SDK pauses while the Activity is still in its
        // resumed state.
        streaming.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy; streaming must not be used after this call.
        streaming.onDestroy();
        super.onDestroy();
    }
}
