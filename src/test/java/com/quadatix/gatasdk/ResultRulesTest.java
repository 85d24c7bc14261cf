/*
 * Checks how SDK outcomes and server answers become the "Event: message" strings the host
 * receives. A local HttpServer answers every request with the status and body held in two fields,
 * except paths ending in Sentences, and the SDK is initialised against it before each test.
 * answerTo runs a wizard until its first global message appears, fills in the data the steps would
 * have left, calls EndOfWizard to upload, and returns the event. Engine mode is static; the spoof
 * test switches it to 4 and then to 1 between answers.
 */
package com.quadatix.gatasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quadatix.HostedTest;
import com.quadatix.othertools.PublicVals;
import com.quadatix.spoofsdk.FaceSDKNative;
import com.sun.net.httpserver.HttpServer;

import example.Device;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** How results and the server's answers become events and messages. */
public class ResultRulesTest extends HostedTest {
    private HttpServer answers;
    /**
     * Both fields are volatile because the server's handler reads them on its own threads while
     * the test thread writes them.
     */
    private volatile int status;
    private volatile String body;

    @Before
    public void startAnswers() throws Exception {
        answers = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        answers.createContext("/", exchange -> {
            // Paths ending in Sentences get a 404 with an empty object; every other path gets the
            // test's status and body, with the byte count as the content length.
            boolean sentences = exchange.getRequestURI().getPath().endsWith("Sentences");
            byte[] bytes = (sentences ? "{}" : body).getBytes("UTF-8");
            exchange.sendResponseHeaders(sentences ? 404 : status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        answers.start();
        // The base URL uses the loopback port chosen when the server started and ends in a slash.
        sdk.Gata_INIT(host, "key", "http://127.0.0.1:" + answers.getAddress().getPort() + "/", host);
    }

    @After
    public void stopAnswers() {
        answers.stop(0);
    }

    /**
     * Records the result count, runs the action, drains queued main-thread work with Device.idle,
     * and returns the first new result, or null when none was raised.
     */
    private String result(Runnable action) {
        int before = host.results.size();
        action.run();
        Device.idle();
        return host.results.size() > before ? host.results.get(before) : null;
    }

    private String answerTo(PublicVals.enmWizardForms wizard, int status, String body) {
        this.status = status;
        this.body = body;
        sdk.Show_Wizard(wizard, "user", "name", "token", "key");
        // After the wizard has set a global message, frame bytes, an 8x8 frame bitmap and the same
        // bitmap as the card's second image are planted, so EndOfWizard has data to upload.
        Device.waitFor(() -> !wrapper_tools.getGlobalMessage().isEmpty());
        PublicVals.setFrameBytes(new byte[]{1, 2, 3});
        PublicVals.setFrameBitmap(android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888));
        PublicVals.setBitmaps(null, PublicVals.getFrameBitmap());
        int before = host.results.size();
        sdk.EndOfWizard();
        return nextResult(before);
    }

    /**
     * Encrypts text with FaceSDKNative.EncryptWithCPassword, for the answer fields that are
     * carried encrypted.
     */
    private static String encrypted(String text) {
        byte[] bytes = text.getBytes();
        return FaceSDKNative.EncryptWithCPassword(bytes, bytes.length);
    }

    @Test
    public void livenessOutcomesMapToEventsAndMessages() {
        // CHECK_ERROR and SEND_ERROR give the same send error; moveCloser and Success give no
        // event, so `result` returns null for them.
        String[][] cases = {
                {"INITError", "Ignore", "LivenessINITError: Error in initialization"},
                {"INTERNETError", "Ignore", "INTERNETError: Internet error"},
                {"CHECK_ERROR", "Ignore", "Error: Error sending data"},
                {"SEND_ERROR", "Fail", "Error: Error sending data"},
                {"CHECK_FAIL", "FaceNotFind", "FaceNotFind: Face not found"},
                {"CHECK_FAIL", "FaceNotInRect", "FaceNotInRect: Face not in rect"},
                {"CHECK_FAIL", "PosError", "PosError: Pos error"},
                {"CHECK_FAIL", "GazeError", "GazeError: Gaze error"},
                {"CHECK_FAIL", "Fail", "Fail: Fake"},
                {"CHECK_FAIL", "TimeOut", "TimeOut: Timeout error"},
                {"CHECK_FAIL", "moveCloser", null},
                {"CHECK_SUCCESS", "Success", null},
        };
        for (String[] c : cases) {
            assertEquals(c[0] + "/" + c[1], c[2], result(() -> sdk.onGetResult(
                    PublicVals.enmliveness_Result.valueOf(c[0]), PublicVals.enmFaceResult.valueOf(c[1]))));
        }
    }

    @Test
    public void registerUserSpoofAnswerShowsTheFieldsOfTheSessionMode() {
        String spoof = "{\"hasError\":true,\"statusCode\":403,\"statusMessage\":\"no\",\"data\":{\"liveness\":{\"isFaceFound\":true,"
                + "\"isSpoof\":true,\"isIQAJSpoof\":true,\"isIQAPSpoof\":false,\"isPrinted\":false,\"isDASpoof\":true,\"scoreDA\":0.5}}}";
        // One 403 spoof body read three ways. The first mode lists each check as Spoof or Real and
        // ends with scoreDA. Mode 4 reports isNewIQA_Spoof and leaves out isDASpoof. In mode 1
        // with scoreDA removed, the reply falls back to the bare status line as SendError.
        String mode1 = answerTo(PublicVals.enmWizardForms.frmLiveness, 403, spoof);
        assertTrue(mode1, mode1.startsWith("Fail: statusCode: 403") && mode1.contains("isIQAPSpoof: Real") && mode1.contains("scoreDA: 0.5"));
        wrapper_tools.setEngineMODE(4);
        String mode4 = answerTo(PublicVals.enmWizardForms.frmLiveness, 403, spoof);
        assertTrue(mode4, mode4.contains("isNewIQA_Spoof: Spoof") && !mode4.contains("isDASpoof"));
        wrapper_tools.setEngineMODE(1);
        String missing = answerTo(PublicVals.enmWizardForms.frmLiveness, 403, spoof.replace(",\"scoreDA\":0.5", ""));
        assertEquals("SendError: JstatusCode:403 statusMessage:no", missing);
    }

    @Test
    public void registerUserRefusalsByResultIndexAndBody() {
        String index = "{\"hasError\":true,\"statusCode\":403,\"statusMessage\":\"no\",\"data\":{\"liveness\":{\"isSpoof\":false},"
                + "\"faceVerification\":{\"resultIndex\":%d}}}";
        // resultIndex 3 turns a 403 into the different-people event, while index 0 keeps the
        // generic Fail. A 200 with an encrypted sysID is success, and once the server is stopped
        // the failed connection reports TimeOut.
        assertEquals("FaceVerification_NotVERIFY: 2 faces belong to the different people.",
                answerTo(PublicVals.enmWizardForms.frmCardLiveness, 403, String.format(index, 3)));
        assertTrue(answerTo(PublicVals.enmWizardForms.frmCardLiveness, 403, String.format(index, 0)).startsWith("Fail: statusCode: 403"));
        assertEquals("Success: *** REAL ***", answerTo(PublicVals.enmWizardForms.frmLiveness, 200,
                "{\"sysID\":\"" + encrypted("id") + "\"}"));
        answers.stop(0);
        assertEquals("TimeOut: Time out...", answerTo(PublicVals.enmWizardForms.frmLiveness, 0, ""));
    }

    @Test
    public void verifyFacesAnswersByResultIndex() {
        String answer = "{\"sysID\":\"" + encrypted("id") + "\",\"data\":\"%s\"}";
        String inner = "{\"statusCode\":200,\"statusMessage\":\"OK\",\"hasError\":false,\"data\":"
                + JSONObject.quote("{\"resultIndex\":%d,\"resultMessage\":\"m\",\"similarPercent\":10}") + "}";
        // The answer's data is an encrypted JSON string, and its own data is a quoted JSON string,
        // so resultIndex sits two decodes deep. Index -2 reports no face in the second photo, and
        // the unlisted 9 gives Fail with an empty message.
        assertEquals("FaceVerification_FaceNotFound2: The face was not found in the second photo.", answerTo(
                PublicVals.enmWizardForms.frmSelfieCard, 200, String.format(answer, encrypted(String.format(inner, -2)))));
        assertEquals("Fail: ", answerTo(
                PublicVals.enmWizardForms.frmSelfieCard, 200, String.format(answer, encrypted(String.format(inner, 9)))));
    }
}
