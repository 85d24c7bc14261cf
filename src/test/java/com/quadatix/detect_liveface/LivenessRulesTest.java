/*
 * Exercises the liveness screen's phases and timeouts and the handling of the server's answers.
 * Sessions start through GataLiveness_Start, Device.startLiveness begins detection, and
 * Device.deliverFrame feeds frames whose effect is read back from PublicVals: record state,
 * preview rect, video state and frame bytes. Events reach the host through the SDK and are read
 * with nextResult. The last test skips the screen and drives ResultDispatcher, VideoUploadHandler
 * and VideoUploadTask directly with encrypted answer bodies.
 */
package com.quadatix.detect_liveface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.camera2.CameraManager;

import com.quadatix.HostedTest;
import com.quadatix.othertools.PublicVals;

import example.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** LivenessDetector's phases and timeouts, and the server check's answers. */
public class LivenessRulesTest extends HostedTest {

    /**
     * Starts a session without the server check, opens its screen and begins detection; the screen
     * is returned still open.
     */
    private Activity startSession() {
        sdk.GataLiveness_Start(false);
        Activity screen = Device.openNextScreen();
        Device.startLiveness(screen);
        return screen;
    }

    /**
     * Delivers nine frames alternating arguments 0 and 1 and requires the record state to have
     * reached mid. Several tests share this as proof that detection runs at all.
     */
    private void nineFramesReachMid() {
        for (int i = 0; i < 9; i++) Device.deliverFrame(i % 2);
        assertEquals(PublicVals.enmRecordeState.mid, PublicVals.getRecordState());
    }

    @Test
    public void firstPhaseMovesToMidAfterNineSuccessesWithTheLargeOval() {
        startSession();
        // The zoom action is forced so the change in oval size on reaching mid can be measured.
        // The width is read before any frame arrives.
        PublicVals.setVideoState(PublicVals.FaceVideoState.fvsZoom);
        int ovalWidth = PublicVals.getPreviewRect().width();
        // Eight frames keep the state at First; the ninth moves it to mid and widens the preview
        // rect.
        for (int i = 0; i < 8; i++) Device.deliverFrame(i % 2);
        assertEquals(PublicVals.enmRecordeState.First, PublicVals.getRecordState());
        Device.deliverFrame(0);
        assertEquals(PublicVals.enmRecordeState.mid, PublicVals.getRecordState());
        assertTrue(PublicVals.getPreviewRect().width() > ovalWidth);
    }

    @Test
    public void eachSessionPicksItsActionAtRandom() {
        Activity screen = startSession();
        Set<PublicVals.FaceVideoState> actions = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            // initView is run 30 times on one screen. Seeing at least two different actions in 30
            // draws is taken as proof that the choice is random.
            LivenessDetector.initView(screen.getWindow().getDecorView(), screen);
            actions.add(PublicVals.getVideoState());
        }
        assertTrue(actions.size() > 1);
    }

    @Test
    public void checkRunsOnASingleCameraWithPaddedSensorRows() {
        // Camera "0" is removed from the camera manager and Device.rowPadding is set to 64 so
        // frames come with padded rows; the nine-frame check must still reach mid.
        shadowOf(Device.app().getSystemService(CameraManager.class)).removeCamera("0");
        Device.rowPadding = 64;
        startSession();
        nineFramesReachMid();
    }

    /**
     * Builds camface from the intent the SDK started, so it gets the launch extras, and returns
     * the controller so the caller can pause, resume or recreate it.
     */
    private ActivityController<camface> openScreen() {
        sdk.GataLiveness_Start(false);
        return Robolectric.buildActivity(camface.class, shadowOf(Device.app()).getNextStartedActivity()).setup();
    }

    @Test
    public void checkRunsAfterTheScreenPausesAndResumes() {
        ActivityController<camface> screen = openScreen();
        screen.pause().resume();
        Device.startLiveness(screen.get());
        nineFramesReachMid();
    }

    @Test
    public void checkRunsAfterTheScreenIsRecreated() {
        ActivityController<camface> screen = openScreen();
        // recreate replaces the activity instance, so detection is started on screen.get()
        // afterwards and not on the first instance.
        screen.recreate();
        Device.startLiveness(screen.get());
        nineFramesReachMid();
    }

    @Test
    public void noFaceBeforeTheMatchWaitsButAfterItFails() {
        Activity screen = startSession();
        // With no face, five frames before any match leave the screen open. After one frame with
        // the face in the oval, three faceless frames finish the screen with FaceNotFind and clear
        // the frame bytes.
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
        // shortTimeout is static and shared, so it is restored in finally for later tests. With a
        // 300 ms limit, the 400 ms gap between the first and second frame exceeds it and the
        // second frame reports TimeOut.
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
        // The dispatcher's listener is the SDK, so handler results become host events. Each case
        // is encrypted and wrapped under the key "data", and the result count is taken first so
        // nextResult reads only the new event.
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
        // In the spoof case each flag prints Spoof when true and Real when false, and the line
        // ends with scoreDA.
        for (String[] c : cases) {
            int before = host.results.size();
            byte[] data = c[0].getBytes();
            handler.onSuccess(200, null, new JSONObject().put("data",
                    com.quadatix.spoofsdk.FaceSDKNative.EncryptWithCPassword(data, data.length)));
            assertEquals(c[1], nextResult(before));
        }
        // After four cases the host holds four results, so the failures are read at indexes 4 to
        // 7. A thrown failure, a body that decrypts to non-JSON, a failure with a string body, and
        // an upload task whose video file was deleted all give the same send error.
        handler.onFailure(500, null, new Exception(), (JSONObject) null);
        assertEquals("Error: Error sending data", nextResult(4));
        byte[] notJson = "not json".getBytes();
        handler.onSuccess(200, null, new JSONObject().put("data",
                com.quadatix.spoofsdk.FaceSDKNative.EncryptWithCPassword(notJson, notJson.length)));
        assertEquals("Error: Error sending data", nextResult(5));
        handler.onFailure(502, null, "<html>Bad gateway</html>", new Exception());
        assertEquals("Error: Error sending data", nextResult(6));
        new File(PublicVals.getVideoFilePath()).delete();
        new VideoUploadTask(dispatcher).run();
        assertEquals("Error: Error sending data", nextResult(7));
    }
}
