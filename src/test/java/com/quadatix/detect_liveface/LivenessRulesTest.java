package com.quadatix.detect_liveface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quadatix.HostedTest;
import com.quadatix.othertools.PublicVals;

import example.Device;

import org.json.JSONObject;
import org.junit.Test;

/** LivenessDetector's phases and timeouts, and the server check's answers. */
public class LivenessRulesTest extends HostedTest {

    private Activity startSession() {
        sdk.GataLiveness_Start(false);
        Activity screen = Device.openNextScreen();
        Device.startLiveness(screen);
        return screen;
    }

    @Test
    public void firstPhaseMovesToMidAfterNineSuccessesWithTheLargeOval() {
        startSession();
        int ovalWidth = PublicVals.getPreviewRect().width();
        for (int i = 0; i < 8; i++) Device.deliverFrame(i % 2);
        assertEquals(PublicVals.enmRecordeState.First, PublicVals.getRecordState());
        Device.deliverFrame(0);
        assertEquals(PublicVals.enmRecordeState.mid, PublicVals.getRecordState());
        assertTrue(PublicVals.getPreviewRect().width() > ovalWidth);
    }

    @Test
    public void noFaceBeforeTheMatchWaitsButAfterItFails() {
        Activity screen = startSession();
        Device.face = null;
        for (int i = 0; i < 5; i++) Device.deliverFrame(0);
        assertFalse(screen.isFinishing());
        Device.faceInOval();
        Device.deliverFrame(0);
        Device.face = null;
        for (int i = 0; i < 3; i++) Device.deliverFrame(0);
        assertTrue(screen.isFinishing());
        assertEquals("FaceNotFind: Face not found", nextResult(0));
        assertNull(PublicVals.getFrameBytes());
    }

    @Test
    public void matchedSessionTimesOutInItsPhase() {
        long shortTimeout = PublicVals.shortTimeout;
        PublicVals.shortTimeout = 300;
        try {
            startSession();
            Device.deliverFrame(0);
            Device.sleep(400);
            Device.deliverFrame(1);
            assertEquals("TimeOut: Timeout error", nextResult(0));
        } finally {
            PublicVals.shortTimeout = shortTimeout;
        }
    }

    @Test
    public void serverCheckAnswersBecomeEvents() throws Exception {
        ResultDispatcher dispatcher = new ResultDispatcher();
        dispatcher.listener = sdk;
        VideoUploadHandler handler = new VideoUploadHandler(dispatcher);
        String[][] cases = {
                {"{\"hasError\":true,\"statusCode\":400,\"statusMessage\":\"bad\"}", "Fail: !!!!!!!!!!!!!! HasError(400):bad  !!!!!!!!!!!!!!"},
                {"{\"hasError\":false,\"data\":{\"isFaceFound\":false}}", "FaceNotFind: !!!!!!!!!! Face Not Found !!!!!!!!!!"},
                {"{\"hasError\":false,\"data\":{\"isFaceFound\":true,\"isSpoof\":true,\"isDASpoof\":true,\"isIQAJSpoof\":false,"
                        + "\"isIQAPSpoof\":false,\"isPrinted\":true,\"scoreDA\":0.0}}",
                        "Fail: !!! SPOOF !!! isDASpoof: Spoof isIQAJSpoof: Real isIQAPSpoof: Real isPrinted: Spoof scoreDA: 0.0"},
                {"{\"hasError\":false,\"data\":{\"isFaceFound\":true,\"isSpoof\":false,\"scoreDA\":0.9}}", "Success: *** REAL *** scoreDA: 0.9"},
        };
        for (String[] c : cases) {
            int before = host.results.size();
            byte[] data = c[0].getBytes();
            handler.onSuccess(200, null, new JSONObject().put("data",
                    com.quadatix.spoofsdk.FaceSDKNative.EncryptWithCPassword(data, data.length)));
            assertEquals(c[1], nextResult(before));
        }
        handler.onFailure(500, null, new Exception(), (JSONObject) null);
        assertEquals("Error: Error sending data", nextResult(4));
    }
}
