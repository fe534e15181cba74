/*
 * Records mono 16-bit PCM from the microphone at 44100 Hz into a growing short array, asking the
 * listener before each read whether to go on, then keeps the samples trimmed to the recorded
 * length. The private constructor leaves the static record method as the only way to build an
 * instance, so every capture has rate 44100 and one channel. The samples can be read back through
 * a ShortBuffer or written as a WAV file whose 44-byte header is built by hand in little-endian
 * order.
 */
package com.alnelix.classicalringtone.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * A recording from the microphone, kept in memory as 16-bit PCM samples.
 */
public class AudioCapture {

    /**
     * Told the length recorded so far; recording goes on while it returns true.
     */
    public interface CaptureProgressListener {
        boolean reportProgress(double elapsedSeconds);
    }

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 1;

    private final short[] samples;
    private final int sampleRate;
    private final int channels;

    private AudioCapture(short[] samples, int sampleRate, int channels) {
        this.samples = samples;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /**
     * Records from the microphone until the listener returns false. Returns null when the
     * recorder cannot start.
     */
    public static AudioCapture record(CaptureProgressListener listener) {
        // getMinBufferSize reports errors as zero or negative values, so any non-positive size
        // means the recorder cannot start; the recorder then gets twice that minimum as its own
        // buffer.
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize <= 0) {
            return null;
        }
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
        try {
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                return null;
            }
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return null;
            }
            // The minimum size is in bytes and a sample takes two, so one chunk holds a minimum
            // buffer's worth; data starts with room for one second and at least doubles when a
            // read would overflow it, so 44100 grows to 88200.
            short[] chunk = new short[minBufferSize / 2];
            short[] data = new short[SAMPLE_RATE * CHANNELS];
            int length = 0;
            // Elapsed seconds are samples so far divided by 44100, so 66150 samples report 1.5; a
            // negative read count ends the loop, and what was read before it is still kept.
            while (listener.reportProgress((double) length / (SAMPLE_RATE * CHANNELS))) {
                int read = recorder.read(chunk, 0, chunk.length);
                if (read < 0) {
                    break;
                }
                if (length + read > data.length) {
                    data = Arrays.copyOf(data, Math.max(data.length * 2, length + read));
                }
                System.arraycopy(chunk, 0, data, length, read);
                length += read;
            }
            recorder.stop();
            return new AudioCapture(Arrays.copyOf(data, length), SAMPLE_RATE, CHANNELS);
        } finally {
            // The release runs on every path, including the early null returns after the recorder
            // is constructed.
            recorder.release();
        }
    }

    public ShortBuffer getSamples() {
        return ShortBuffer.wrap(samples);
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getFrameCount() {
        return samples.length / channels;
    }

    /**
     * Writes the capture as a 16-bit PCM WAV file.
     */
    public void writeWav(File file) throws IOException {
        // Each sample is two bytes, so 1000 samples give 2000 data bytes and a RIFF size of 2036;
        // the mono byte rate is 44100 × 2 = 88200 and the block align is 2.
        int dataSize = samples.length * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        wav.put("data".getBytes()).putInt(dataSize);
        // asShortBuffer starts at the current position, just past the 44 header bytes, and keeps
        // the little-endian order, so the samples land in WAV byte order.
        wav.asShortBuffer().put(samples);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
    }
}
