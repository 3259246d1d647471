/*
 * Sets up a simulated device for the streaming tests and gives them shared helpers. installDevice
 * registers two cameras, an audio source and AVC/AAC encoders in Robolectric's shadows. profile
 * and previewed build a streamer the way an app would, then wait for its preview. Recorder
 * collects state callbacks, and await drives the main looper until a condition holds. received and
 * published read what publishing left behind, over HTTP and in a directory named by the
 * environment.
 */
package com.selvalio.live;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Pair;

import com.selvalio.common.util.OkHttpUtil;
import com.selvalio.live.internal.api.EasyStreaming;
import com.selvalio.live.widget.UAspectFrameLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** What the streaming tests share: the device's cameras, microphone and codecs, a profile, waiting. */
public final class StreamingTestSupport {
    /**
     * Publish domain of every profile built by profile(); tests compare output URLs and access
     * requests against it.
     */
    public static final String DOMAIN = "publish.selvalio.example";

    private StreamingTestSupport() {
    }

    /** Back camera 0 (sensor at 90) and front camera 1 (270); a microphone giving 0x11 bytes at ~50 reads/s; codecs. */
    public static void installDevice() {
        // Clearing first means ids 0 and 1 are the only cameras, whatever an earlier setup
        // registered.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // The 20 ms pause paces reads at roughly 50 a second, as a blocking microphone
                // would. Every byte read is 0x11, which a test searches for in the published
                // audio.
                sleep(20);
                java.util.Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0x11);
                return sizeInBytes;
            }
        });
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build()).build());
        // One config serves both video and audio: each output buffer receives the input bytes
        // unchanged, so published data equals what was fed in.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(8192, 8192,
                (ByteBuffer in, ByteBuffer out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Returns the builder, not a profile, so callers can still change fields, such as the preview
     * layout, before build().
     */
    public static UStreamingProfile.Builder profile(EasyStreaming.UEncodingType type, String streamId) {
        return new UStreamingProfile.Builder()
                .setContext(RuntimeEnvironment.getApplication())
                .setPreviewContainerLayout(new UAspectFrameLayout(RuntimeEnvironment.getApplication()))
                .setEncodeType(type)
                .setResolution(UStreamingProfile.Resolution.RATIO_4x3)
                .setStream(new UStreamingProfile.Stream(DOMAIN, streamId));
    }

    /** A streamer made as an app makes it, previewing, with the recorder listening. */
    public static UEasyStreaming previewed(EasyStreaming.UEncodingType type, String streamId, Recorder recorder) {
        return previewed(profile(type, streamId), recorder);
    }

    /** A streamer made from the profile as an app makes it, previewing, with the recorder listening. */
    public static UEasyStreaming previewed(UStreamingProfile.Builder profile, Recorder recorder) {
        // The listener is added before onResume so that the MSG_START_PREVIEW sent during resume
        // is recorded. The await returns only after it arrived.
        UEasyStreaming streaming = UEasyStreaming.Factory.newInstance(profile.build());
        streaming.addListener(recorder);
        streaming.onResume();
        recorder.await(EasyStreaming.State.MSG_START_PREVIEW);
        return streaming;
    }

    /** Every (state, extra) a listener was given. */
    public static final class Recorder implements EasyStreaming.UStreamingStateListener {
        /**
         * Copy-on-write because callbacks may arrive on other threads while a test iterates the
         * list.
         */
        public final List<Pair<Integer, Object>> states = new CopyOnWriteArrayList<>();

        @Override
        public void onStateChanged(int state, Object extra) {
            states.add(Pair.create(state, extra));
        }

        /**
         * Returns the extra of the earliest matching state. It gives null both when the state
         * never came and when it came with a null extra.
         */
        public Object extra(int state) {
            for (Pair<Integer, Object> pair : states) {
                if (pair.first == state) {
                    return pair.second;
                }
            }
            return null;
        }

        public boolean has(int state) {
            return states.stream().anyMatch(pair -> pair.first == state);
        }

        public Object await(int state) {
            StreamingTestSupport.await(() -> has(state));
            return extra(state);
        }
    }

    /** Runs the main looper (and moves the clock 50 ms a round) until the condition holds, 10 s at most. */
    public static void await(BooleanSupplier condition) {
        // Uses a wall-clock deadline because idleFor advances Robolectric's clock 50 ms per round,
        // while real time moves only about 10 ms plus the work done.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            // Idling delivers posted and delayed main-looper messages; the short real sleep gives
            // background threads time between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** What the stand-in servers kept under a name (GetLiveAccess, report), one request a line. */
    public static String received(String name) {
        try {
            return OkHttpUtil.get("http://access.streaming.example/received/" + name);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** How many requests the stand-in servers kept under a name. */
    public static int receivedCount(String name) {
        String kept = received(name);
        // An empty body counts as zero. Otherwise split drops trailing empty strings, so "a\nb\n"
        // and "a\nb" both count 2.
        return kept.isEmpty() ? 0 : kept.split("\n").length;
    }

    /** The file the native stand-in "published" the stream id to. */
    public static File published(String streamId) {
        // Slashes become underscores, so stream id "live/x" maps to file "live_x" in the
        // STUB_PUBLISH_DIR directory.
        return new File(System.getenv("STUB_PUBLISH_DIR"), streamId.replace('/', '_'));
    }

    /** The published file's text so far ("" before it exists). */
    public static String publishedText(String streamId) {
        try {
            // ISO-8859-1 maps each byte to one char, so string lengths and regexes line up with
            // raw audio bytes; a missing or unreadable file reads as "".
            return new String(Files.readAllBytes(published(streamId).toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
