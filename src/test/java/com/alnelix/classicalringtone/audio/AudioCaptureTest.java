/*
 * Records the shared 440 Hz tone through AudioCapture until the progress listener says stop,
 * writes it as a WAV file and reads the bytes back. Each header field is checked in order as a
 * 44-byte little-endian PCM header for 16-bit mono at 44100 Hz, followed by the samples.
 */
package com.alnelix.classicalringtone.audio;

import static org.junit.Assert.*;

import com.alnelix.classicalringtone.RecorderTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCaptureTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theWavFileHoldsTheRecordedSamples() throws Exception {
        ShadowAudioRecord.setSource(RecorderTest.TONE);
        AudioCapture capture = AudioCapture.record(new AudioCapture.CaptureProgressListener() {
            @Override
            public boolean reportProgress(double elapsedSeconds) {
                // Returning false ends the recording; stopping at half a second gives 0.5 × 44100
                // = 22050 frames.
                return elapsedSeconds < 0.5;
            }
        });
        assertEquals(22050, capture.getFrameCount());
        File file = folder.newFile("clip.wav");
        capture.writeWav(file);

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 44 header bytes plus 2 bytes per 16-bit mono frame: 44 + 44100 = 44144 bytes.
        assertEquals(44 + 2 * 22050, wav.capacity());
        byte[] tag = new byte[4];
        wav.get(tag);
        assertEquals("RIFF", new String(tag));
        // The RIFF size counts everything after its own 8 bytes: 44144 − 8 = 36 + 44100.
        assertEquals(36 + 2 * 22050, wav.getInt());
        wav.get(tag);
        assertEquals("WAVE", new String(tag));
        wav.get(tag);
        assertEquals("fmt ", new String(tag));
        assertEquals(16, wav.getInt());
        assertEquals(1, wav.getShort());
        assertEquals(1, wav.getShort());
        assertEquals(44100, wav.getInt());
        // Byte rate is 44100 frames × 1 channel × 2 bytes = 88200, and the block align after it is
        // 2.
        assertEquals(88200, wav.getInt());
        assertEquals(2, wav.getShort());
        assertEquals(16, wav.getShort());
        wav.get(tag);
        assertEquals("data", new String(tag));
        assertEquals(2 * 22050, wav.getInt());
        // Frame 100 sits at byte 44 + 2·100 = 244, which must equal the captured sample.
        assertEquals(capture.getSamples().get(100), wav.getShort(44 + 2 * 100));
    }
}
