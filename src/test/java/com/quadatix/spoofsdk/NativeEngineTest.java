/*
 * Calls the engine through FaceSDKNative as the SDK does: grey frames with a bright block as the
 * face are detected, their states are mapped by PublicVals.toFaceResult, and CryptoUtils'
 * encodings are checked against the native decryptor.
 */
package com.quadatix.spoofsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.quadatix.othertools.CryptoUtils;
import com.quadatix.othertools.PublicVals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine stand-in as the SDK calls it: face results and the protocol encoding. */
@RunWith(RobolectricTestRunner.class)
public class NativeEngineTest {
    private static final int W = 100, H = 200;

    /** A grey image with a white block of the given bounds. */
    private static byte[] image(int left, int top, int right, int bottom) {
        // Four bytes per pixel in RGBA order; block pixels are 250 and the rest 60, all opaque, so
        // image(0, 0, 0, 0) gives an even grey frame.
        byte[] rgba = new byte[W * H * 4];
        for (int i = 0; i < W * H; i++) {
            int x = i % W, y = i / W;
            byte v = (byte) (x >= left && x < right && y >= top && y < bottom ? 250 : 60);
            rgba[4 * i] = v;
            rgba[4 * i + 1] = v;
            rgba[4 * i + 2] = v;
            rgba[4 * i + 3] = (byte) 255;
        }
        return rgba;
    }

    private static PublicVals.enmFaceResult detect(byte[] rgba) {
        // The raw state goes through the same mapping that the SDK applies, so the asserts compare
        // enum results.
        return PublicVals.toFaceResult(FaceSDKNative.mainFaceDetect(rgba, W, H, 4, 20, 40, 60, 120, true, 7, 0.45f, 0.5f).state);
    }

    @Test
    public void faceResultsFollowTheFaceAgainstTheOval() {
        assertEquals(PublicVals.enmFaceResult.FaceNotFind, detect(image(0, 0, 0, 0)));
        // A 15 by 30 block in the corner lies off the oval, a centred 20 by 40 block is too small,
        // a 50 by 200 block is too tall, and a centred 50 by 100 block fits.
        assertEquals(PublicVals.enmFaceResult.FaceNotInRect, detect(image(0, 0, 15, 30)));
        assertEquals(PublicVals.enmFaceResult.moveCloser, detect(image(40, 80, 60, 120)));
        assertEquals(PublicVals.enmFaceResult.moveFar, detect(image(25, 0, 75, 200)));
        assertEquals(PublicVals.enmFaceResult.Success, detect(image(25, 50, 75, 150)));
    }

    @Test
    public void encodingRoundTrips() {
        String json = "{\"language\":\"فا\"}";
        assertEquals(json, FaceSDKNative.DecryptData(CryptoUtils.encryptString(json)));
        byte[] video = {1, 2, 3, 4, 5};
        assertNotEquals(video[0], CryptoUtils.encryptBytes(video)[0]);
        // One pass of encryptBytes must change the first byte, and two passes must give back the
        // input.
        assertArrayEquals(video, CryptoUtils.encryptBytes(CryptoUtils.encryptBytes(video)));
    }
}
