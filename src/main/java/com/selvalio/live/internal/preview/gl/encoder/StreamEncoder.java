/*
 * Encodes microphone audio to AAC: prepare builds the encoder from AVOptions, startEncoding starts
 * it along with a handler thread and a capture thread, and each PCM chunk from the capture thread
 * is queued and then drained into the session's EncodeOutput. Chunks are encoded only while state
 * equals startedState, which is set through notifyState. A MSG_STOP message to handler interrupts
 * capture and releases the encoder under the same lock as onAudioData, then tells the status
 * listeners.
 */
package com.selvalio.live.internal.preview.gl.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.selvalio.common.logger.L;
import com.selvalio.live.internal.AVOptions;
import com.selvalio.live.internal.codec.audio.AudioCaptureThread;
import com.selvalio.live.internal.media.encoder.output.EncodeOutput;
import com.selvalio.live.internal.preview.BasePreview;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The MediaCodec path's audio: microphone PCM (AudioCaptureThread) encoded to AAC into the
 * session's EncodeOutput, silence of the same length while muted. Message 2 on the handler stops it.
 */
public final class StreamEncoder implements AudioCaptureThread.AudioDataCallback, Handler.Callback {
    private static final String TAG = "UEasyStreaming";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int MSG_STOP = 2;

    public final int idleState = 0;
    public final int preparingState = 1;
    public final int startedState = 2;
    public final int stoppedState = 3;
    public volatile int state = idleState;
    public volatile boolean encoding;
    public volatile boolean muted;
    public Handler handler;
    public final CopyOnWriteArraySet<BasePreview.StatusListener> statusListeners = new CopyOnWriteArraySet<>();

    private final AVOptions options;
    private EncodeOutput output;
    private MediaCodec codec;
    private HandlerThread thread;
    private AudioCaptureThread capture;
    private long pcmBytes;

    public StreamEncoder(AVOptions options) {
        this.options = options;
    }

    public void notifyState(int newState) {
        state = newState;
    }

    /**
     * audioBitrate is multiplied by 1024 for MediaFormat's bits per second, so 64 becomes 65536.
     */
    public void prepare() {
        output = options.getMuxer();
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, options.audioSampleRate, options.audioNumChannels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, options.audioBitrate * 1024);
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IOException | RuntimeException e) {
            L.e(TAG, "lifecycle->encoder->audio->prepare failed:" + e);
            codec = null;
            for (BasePreview.StatusListener listener : statusListeners) {
                listener.onState(-1);
            }
        }
    }

    /**
     * The codec starts before the capture thread, so the first chunk finds it running; the handler
     * thread is there to receive the stop message.
     */
    public void startEncoding() {
        if (codec == null) {
            return;
        }
        codec.start();
        thread = new HandlerThread("StreamEncoder");
        thread.start();
        handler = new Handler(thread.getLooper(), this);
        capture = new AudioCaptureThread(this);
        capture.start();
    }

    public void onStarted() {
        for (BasePreview.StatusListener listener : statusListeners) {
            listener.onOpen();
        }
    }

    /**
     * Synchronized with the stop path, so the codec cannot be released while a chunk is being
     * queued.
     */
    @Override
    public synchronized void onAudioData(byte[] data) {
        if (codec == null || state != startedState) {
            return;
        }
        // Waits up to 10 ms for a free input buffer; if none comes, the chunk is dropped, pcmBytes
        // does not advance, and only the drain below runs.
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            // Bytes beyond the buffer's free space are dropped and not counted in pcmBytes.
            int length = Math.min(data.length, input.remaining());
            // Zeros of the same length keep timestamps advancing as if sound were still arriving.
            if (muted) {
                input.put(new byte[length]);
            } else {
                input.put(data, 0, length);
            }
            // Time comes from the bytes queued so far at 2 bytes per sample per channel: at 44100
            // Hz stereo 176400 bytes make one second, so after 4096 bytes the stamp is 4096 *
            // 1000000 / 176400 = 23219 microseconds.
            long presentationTimeUs = pcmBytes * 1000000L / (options.audioSampleRate * options.audioNumChannels * 2);
            codec.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
            pcmBytes += length;
        }
        // Output is drained after every chunk, queued or not, without waiting.
        output.drain(codec, false, 0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_STOP) {
            capture.interrupt();
            // Holds the same lock as onAudioData, so a chunk in progress finishes first and any
            // later chunk sees the stopped state and a null codec.
            synchronized (this) {
                notifyState(stoppedState);
                codec.stop();
                codec.release();
                codec = null;
            }
            encoding = false;
            for (BasePreview.StatusListener listener : statusListeners) {
                listener.onClose();
            }
            // Lets the handler thread end after the messages already queued.
            thread.quitSafely();
        }
        // Every message counts as handled, including ones other than MSG_STOP.
        return true;
    }
}
