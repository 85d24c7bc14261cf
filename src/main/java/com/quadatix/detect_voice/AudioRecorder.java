package com.quadatix.detect_voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;

/**
 * Records 16 kHz mono 16-bit PCM from the microphone on a background thread and wraps it in a WAV
 * header on stop.
 */
public final class AudioRecorder {
    AudioRecord recorder = null;//recorder data hold parameter
    short[] buffer;//write buffer
    int bufferSize = 0;//buffer record size
    Thread thread = null;//recordding thread
    volatile boolean recording = false;
    ByteArrayOutputStream pcmData = null;//BYteArrayOutputStream (RAW file data) hold parameter
    ByteArrayOutputStream wavData = null;//BYteArrayOutputStream (wav file data) hold parameter


    //Constructor set parameters
    public AudioRecorder() {

        // Triple the platform minimum buffer so reads keep up; the sizes must match the constants
        // written into the WAV header.
        bufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 3;
        buffer = new short[bufferSize];
    }

    public void start() {

        //START recorder
        //Initialise parameters
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Recording starts only if the recorder initialised; otherwise the thread still
        // runs but reads fail.
        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            recorder.startRecording();
        }

        //Recording data saves to "ByteArrayOutputStream" & set recording is true
        recording = true;
        // Each recording starts with empty PCM data, so an earlier recording is not sent again.
        pcmData = new ByteArrayOutputStream();

        //run thread
        thread = new Thread(new Runnable() {

            public void run() {

                // The byte buffer is sized by bufferSize, which is a byte count, so the short
                // buffer above goes unused.
                final byte[] data = new byte[bufferSize];

                if (pcmData == null) {
                    pcmData = new ByteArrayOutputStream();
                }
                if (pcmData == null) {
                    return;
                }

                //Recording data saves to "ByteArrayOutputStream"
                while (recording) {

                    int status = recorder.read(data, 0, bufferSize);
                    // Only the bytes that were read are appended; errors (negative results such as
                    // -3) append nothing.
                    if (status > 0) {
                        pcmData.write(data, 0, status);
                    }
                }
            }
        }, "AudioRecorder Thread");

        thread.start();
    }

    //STOP recorder
    public ByteArrayOutputStream stop() {

        //stop the recording
        if (recorder != null) {
            // Clearing the flag lets the reading loop end; the thread is joined before release, so
            // no read reaches a released recorder and the PCM data is complete.
            recording = false;
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {//stop recording
                recorder.stop();
            }

            recorder.release();
            recorder = null;
            thread = null;//release thread
        }

        // Always returns a stream, even when no recorder was running, containing the header plus
        // any PCM captured.
        return buildWavStream();
    }

    private ByteArrayOutputStream buildWavStream() {

        try {
            wavData = null;

            //Buikd wav  data
            {
                wavData = new ByteArrayOutputStream();

                // Standard 44-byte PCM WAV header; all multi-byte fields are little-endian.
                int headerSize = 44;
                byte[] header = new byte[headerSize];

                // RIFF/WAVE header
                header[0] = 'R';
                header[1] = 'I';
                header[2] = 'F';
                header[3] = 'F';
                // RIFF size is 36 plus the audio length.
                int dataSize = pcmData == null ? 0 : pcmData.size();
                header[4] = (byte) (36 + dataSize);
                header[5] = (byte) ((36 + dataSize) >> 8);
                header[6] = (byte) ((36 + dataSize) >> 16);
                header[7] = (byte) ((36 + dataSize) >> 24);

                header[8] = 'W';
                header[9] = 'A';
                header[10] = 'V';
                header[11] = 'E';
                header[12] = 'f';
                header[13] = 'm';
                header[14] = 't';
                header[15] = ' ';

                // Format: chunk size (4 bytes)
                header[16] = 16;
                header[17] = 0;
                header[18] = 0;
                header[19] = 0;

                // Format: audio format (2 bytes)
                header[20] = 1;
                header[21] = 0;

                // Format: number of channels (2 bytes)
                header[22] = 1;
                header[23] = 0;

                // Format: sample rate (4 bytes)
                header[24] = -128;
                header[25] = 62;
                header[26] = 0;
                header[27] = 0;

                // Format: byte rate (4 bytes)  16000×1×16÷8.
                header[28] = 0;
                header[29] = 125;
                header[30] = 0;
                header[31] = 0;

                // Format: block align (2 bytes) 2 = NCha × BitsPerSample ÷ 8
                header[32] = 2;
                header[33] = 0;

                // Format: bits per sample (2 bytes)
                header[34] = 16;
                header[35] = 0;


                header[36] = 'd';
                header[37] = 'a';
                header[38] = 't';
                header[39] = 'a';
                // Data length is the audio length.
                header[40] = (byte) dataSize;
                header[41] = (byte) (dataSize >> 8);
                header[42] = (byte) (dataSize >> 16);
                header[43] = (byte) (dataSize >> 24);

                wavData.write(header, 0, headerSize);
                // pcmData is null if no recording was started; the exception is caught and the
                // header-only stream returned.
                wavData.write(pcmData.toByteArray(), 0, pcmData.size());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return wavData;
    }
}
