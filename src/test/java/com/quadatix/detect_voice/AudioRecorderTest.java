/*
 * Records through AudioRecorder after Device's audio is set up, then reads the returned bytes as a
 * little-endian WAV header to check the format and size fields. The second test reuses one
 * recorder to show that stop resets what the next start records.
 */
package com.quadatix.detect_voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    @Test
    public void recordingIsMono16BitWavAt16kHz() {
        Device.setUp();
        AudioRecorder recorder = new AudioRecorder();
        recorder.start();
        Device.sleep(1200);
        byte[] wav = recorder.stop().toByteArray();
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertArrayEquals("RIFF".getBytes(), java.util.Arrays.copyOfRange(wav, 0, 4));
        assertArrayEquals("WAVEfmt ".getBytes(), java.util.Arrays.copyOfRange(wav, 8, 16));
        // Offsets 20 to 34 hold PCM format 1, one channel, 16000 Hz, a byte rate of 16000 * 1 * 2
        // = 32000, a block align of 2 and 16 bits per sample.
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(32000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertArrayEquals("data".getBytes(), java.util.Arrays.copyOfRange(wav, 36, 40));
        assertTrue(wav.length > 44);
        // The 44-byte header is followed only by whole buffers of bufferSize bytes.
        assertEquals(0, (wav.length - 44) % recorder.bufferSize);
    }

    @Test
    public void aSecondRecordingHoldsOnlyItsOwnSoundAndGivesItsLengths() {
        Device.setUp();
        AudioRecorder recorder = new AudioRecorder();
        recorder.start();
        Device.sleep(1200);
        byte[] first = recorder.stop().toByteArray();
        recorder.start();
        Device.sleep(300);
        byte[] second = recorder.stop().toByteArray();
        assertTrue(second.length < first.length);
        ByteBuffer header = ByteBuffer.wrap(second).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the total minus 8 and the data size is the total minus 44. Both match
        // the shorter second file, so its header describes only its own 300 ms and not the earlier
        // 1200 ms.
        assertEquals(second.length - 8, header.getInt(4));
        assertEquals(second.length - 44, header.getInt(40));
    }
}
