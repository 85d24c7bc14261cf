/*
 * Checks PublicVals and its helpers under Robolectric: native states mapped to face results, a
 * sentence shown on both voice turns, file info with a non-ASCII name, header counts, and camera
 * frames turned to portrait and mirrored.
 */
package com.quadatix.othertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.quadatix.spoofsdk.FaceSDKNative;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PublicValsRulesTest {

    @Test
    public void nativeStatesMapToFaceResults() {
        // Each code pairs with the result at the same index; 0, which is not among the listed
        // states, gives Ignore just as 0x66 does.
        int[] codes = {0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6A, 0x6B, 0xC8, 0};
        PublicVals.enmFaceResult[] results = {PublicVals.enmFaceResult.PosError, PublicVals.enmFaceResult.GazeError,
                PublicVals.enmFaceResult.Ignore, PublicVals.enmFaceResult.FaceNotInRect, PublicVals.enmFaceResult.FaceNotFind,
                PublicVals.enmFaceResult.moveCloser, PublicVals.enmFaceResult.moveFar, PublicVals.enmFaceResult.getFit,
                PublicVals.enmFaceResult.Success, PublicVals.enmFaceResult.Ignore};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(results[i], PublicVals.toFaceResult(codes[i]));
        }
    }

    @Test
    public void bothVoiceTurnsShowTheFetchedSentence() {
        // Resetting first makes the two calls below the first two turns, whatever earlier tests
        // left in the index.
        PublicVals.resetSentenceIndex();
        PublicVals.setSentence("en-1", "A sentence");
        assertEquals("A sentence", PublicVals.nextSentence());
        assertEquals("A sentence", PublicVals.nextSentence());
    }

    @Test
    public void fileInfoWithANonAsciiNameIsEncryptedWhole() throws Exception {
        // The encrypted info must decrypt on the native side to JSON whose FileName keeps the
        // Cyrillic name unchanged.
        String info = FaceSDKNative.DecryptData(CryptoUtils.encryptFileInfo("mp4", "видео.mp4"));
        assertEquals("видео.mp4", new JSONObject(info).getString("FileName"));
    }

    @Test
    public void imageCountNeedsTwoListsOfOneLength() {
        PublicVals.setHeaders(new String[]{"a", "b"}, new String[]{"1", "2"});
        assertEquals(2, PublicVals.getHeaderCount());
        // Three names against two values give 0, not the shorter length of 2, and a null name list
        // gives 0 too.
        PublicVals.setHeaders(new String[]{"a", "b", "c"}, new String[]{"1", "2"});
        assertEquals(0, PublicVals.getHeaderCount());
        PublicVals.setHeaders(null, new String[]{"1"});
        assertEquals(0, PublicVals.getHeaderCount());
    }

    @Test
    public void frameConverterTurnsTheFrameToPortraitAndMirrorsIt() {
        PublicVals.setRawFrames(true);
        Bitmap landscape = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        landscape.eraseColor(Color.BLACK);
        // An 8 by 8 white block in the top-left corner of a black 40 by 20 frame shows where that
        // corner ends up.
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) landscape.setPixel(x, y, Color.WHITE);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        landscape.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        Bitmap portrait = FrameConverter.convertYuvToBitmap(jpeg.toByteArray(), 40, 20);
        assertEquals(20, portrait.getWidth());
        assertEquals(40, portrait.getHeight());
        // The block must land near (17, 37) in the 20 by 40 portrait and not at (2, 2); the loose
        // red thresholds allow for JPEG loss.
        assertTrue(Color.red(portrait.getPixel(17, 37)) > 200);
        assertTrue(Color.red(portrait.getPixel(2, 2)) < 50);
        // Ten zero bytes and null both give null instead of a bitmap.
        assertNull(FrameConverter.convertYuvToBitmap(new byte[10], 40, 20));
        assertNull(FrameConverter.convertYuvToBitmap(null, 40, 20));
    }
}
