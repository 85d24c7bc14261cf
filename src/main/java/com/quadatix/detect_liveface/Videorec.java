/*
 * Collects Bitmaps of a liveness session and writes them as an H.264 MP4 to
 * PublicVals.getVideoFilePath(). Init must run before CreateVideo, because encode builds the
 * format from the stored width and height. CreateVideo copies the list, raises the encoding flag
 * and hands the copy to a background thread. On that thread encode converts each frame with
 * toNV12, queues it into a MediaCodec encoder and passes the encoded output to a MediaMuxer.
 * Frames added after CreateVideo go only into a later video.
 */
package com.quadatix.detect_liveface;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.quadatix.othertools.PublicVals;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the frames of a liveness session and encodes them into an H.264 MP4 video at
 * PublicVals.getVideoFilePath() with the platform's MediaCodec and MediaMuxer.
 */
public final class Videorec {
    public static int configLevel;
    private static final int FRAME_RATE = 15;
    /**
     * A 10 ms wait on each dequeue lets the loop alternate between feeding input and draining
     * output instead of blocking on either.
     */
    private static final long TIMEOUT_US = 10000;
    private final List<Bitmap> frames = new ArrayList<>();
    private int width;
    private int height;
    private volatile boolean encoding = false;

    /**
     * The size of the frames that AddFrame gets; YUV 4:2:0 needs even sides.
     */
    public void Init(int width, int height) {
        // Clearing the low bit rounds down to an even size, so 641x359 becomes 640x358.
        this.width = width & ~1;
        this.height = height & ~1;
    }

    public void AddFrame(Bitmap frame) {
        synchronized (frames) {
            frames.add(frame);
        }
    }

    public void ClearTask() {
        synchronized (frames) {
            frames.clear();
        }
    }

    /**
     * True from CreateVideo until the encoding thread has written the file.
     */
    public boolean GetStateEncoder() {
        return encoding;
    }

    /**
     * Encodes the frames kept so far on a thread of its own, which never waits for the main
     * looper, so the caller may spin on GetStateEncoder there.
     */
    public void CreateVideo() {
        final List<Bitmap> session;
        synchronized (frames) {
            // The copy means a ClearTask or AddFrame after this point does not change the frames
            // being encoded; the Bitmaps themselves are shared.
            session = new ArrayList<>(frames);
        }
        // The flag is set before the thread starts, so a GetStateEncoder call straight after
        // CreateVideo already sees true.
        encoding = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    encode(session, PublicVals.getVideoFilePath());
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    // The flag is cleared even after a failure, so a caller waiting on
                    // GetStateEncoder stops waiting, although the file may then be incomplete.
                    encoding = false;
                }
            }
        }, "Videorec").start();
    }

    private void encode(List<Bitmap> session, String path) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Four bits per pixel per second: 640x358 gives 916,480 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        MediaMuxer muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int track = -1;
        int next = 0;
        boolean inputDone = false;
        boolean outputDone = false;
        while (!outputDone) {
            if (!inputDone) {
                int in = codec.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    // This uses the frame's index before it is incremented: frame 3 gets 3 *
                    // 1,000,000 / 15 = 200,000 µs, and the end-of-stream buffer gets the time
                    // after the last frame.
                    long presentationUs = next * 1000000L / FRAME_RATE;
                    if (next < session.size()) {
                        byte[] yuv = toNV12(session.get(next++));
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        buffer.clear();
                        buffer.put(yuv);
                        codec.queueInputBuffer(in, 0, yuv.length, presentationUs, 0);
                    } else {
                        // If the session has no frames, the first input buffer is already this
                        // end-of-stream marker.
                        codec.queueInputBuffer(in, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    }
                }
            }
            int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A track can be added only once the encoder reports its output format, and the
                // muxer must start after addTrack; buffers that arrive before then are skipped by
                // the track check below.
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (out >= 0) {
                // Codec-config buffers are not written, because that data already travels in the
                // format given to addTrack.
                if (track >= 0 && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    muxer.writeSampleData(track, codec.getOutputBuffer(out), info);
                }
                codec.releaseOutputBuffer(out, false);
                // The loop ends on the output's end-of-stream flag, not the input's, so every
                // encoded frame is drained first.
                outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }
        }
        codec.stop();
        codec.release();
        // The muxer was started only if a track was added, so stop is called only in that case.
        if (track >= 0) {
            muxer.stop();
        }
        muxer.release();
    }

    /**
     * ARGB to YUV 4:2:0 with interleaved U and V (BT.601), scaled to the encoder's size.
     */
    private byte[] toNV12(Bitmap frame) {
        Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
        int[] argb = new int[width * height];
        scaled.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        // Chroma follows the luma plane, with one U then one V byte for each 2x2 block: at
        // 640x358, luma takes 229,120 bytes and chroma 114,560.
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                // This is studio-range BT.601 luma: white (255, 255, 255) gives (220 * 255 + 128)
                // >> 8 = 219, plus 16 = 235, and black gives 16.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Each 2x2 block takes its chroma from its top-left pixel alone.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
