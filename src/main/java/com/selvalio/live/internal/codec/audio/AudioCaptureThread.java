/*
 * Runs a microphone capture loop on its own thread, reading stereo 16-bit PCM at 44100 Hz in
 * 4096-byte chunks and passing each chunk to a callback until the thread is interrupted or a read
 * throws. Setting muted from another thread replaces the real samples with a zeroed buffer without
 * stopping capture. The AudioRecord is created, used and released only inside run.
 */
package com.selvalio.live.internal.codec.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public final class AudioCaptureThread extends Thread {
    private int sampleRate = 44100;
    private AudioRecord audioRecord = null;
    private AudioDataCallback callback;
    private byte[] silenceBuffer;
    public volatile boolean muted;

    public AudioCaptureThread(AudioDataCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (sampleRate != 8000 && sampleRate != 16000 && sampleRate != 22050 && sampleRate != 44100) {
            return;
        }

        // The recorder buffer is set to four times this minimum, using a left shift by 2.
        int audioBufSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // Returned when the rate, channel and encoding combination is unsupported.
        if (AudioRecord.ERROR_BAD_VALUE == audioBufSize) {
            return;
        }

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, audioBufSize << 2);

        if (audioRecord == null) {
            return;
        }

        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            audioRecord.release();
            audioRecord = null;
            return;
        }

        byte[] audioBuffer = new byte[4096];
        try {
            // Interrupting the thread ends the loop, and the recorder is then released below.
            while (!Thread.currentThread().isInterrupted()) {
                int readBytes = audioRecord.read(audioBuffer, 0, 4096);
                if (readBytes > 0) {
                    if (muted) {
                        if (silenceBuffer == null) {
                            silenceBuffer = new byte[4096];
                            for (int i = 0; i < silenceBuffer.length; ++i) {
                                silenceBuffer[i] = 0;
                            }
                        }

                        callback.onAudioData(silenceBuffer);
                    } else {
                        // The same array is passed on every read and refilled by the next one, so
                        // a callback that keeps the data must copy it first.
                        callback.onAudioData(audioBuffer);
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }

        audioRecord.release();
        audioRecord = null;
    }

    public interface AudioDataCallback {
        void onAudioData(byte[] data);
    }
}
