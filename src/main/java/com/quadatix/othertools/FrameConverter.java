/*
 * Turns one camera frame into a rotated, mirrored Bitmap. When PublicVals raw-frame mode is off,
 * the bytes are read as NV21 and compressed to JPEG at quality 100 first. In raw mode they are
 * decoded directly as an already encoded image. Any failure yields null rather than an exception.
 */
package com.quadatix.othertools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

public final class FrameConverter {

    public static Bitmap convertYuvToBitmap(byte[] yuvData, int width, int height) {
        // Null input, or an array of 10 bytes or fewer, returns null before any work.
        if (yuvData == null || yuvData.length <= 10) {
            return null;
        }
        Bitmap result = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (!PublicVals.getRawFrames()) {
                YuvImage yuv = new YuvImage(yuvData, ImageFormat.NV21, width, height, null);
                yuv.compressToJpeg(new Rect(0, 0, width, height), 100, stream);
            } else {
                stream.write(yuvData);
            }
            byte[] jpegBytes = stream.toByteArray();
            if (jpegBytes != null && jpegBytes.length > 0) {
                // If decoding fails, source is null and the resulting exception is caught below,
                // so the method returns null.
                Bitmap source = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
                Matrix matrix = new Matrix();
                // Rotating by -90 and then mirroring about the centre swaps the sides, so a
                // 640x480 frame becomes a 480x640 bitmap.
                matrix.postRotate(-90);
                matrix.postScale(-1, 1, source.getWidth() / 2, source.getHeight() / 2);
                result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }
}
