/*
 * Runs every SDK job one after another in a single Robolectric test, printing what each returned.
 * It starts a VerificationServer, lets Device set up the shadowed hardware, then builds
 * HostActivity, whose sdk field is the entry point for every job. Each job calls the SDK, lets
 * Device.useScreens act out each screen the SDK starts, then reads results from PublicVals statics
 * or waits for host.results to grow. Counts of host.results are taken before a job starts, so each
 * wait only notices results added by that job.
 */
package example;

import android.graphics.Bitmap;

import com.quadatix.gatasdk.wrapper_tools;
import com.quadatix.othertools.PublicVals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.VerificationServer;

/**
 * The example: Robolectric hosts HostActivity, which starts the SDK against the server stand-in
 * on a loopback port, and Device plays the user and the device. It prints what each job returned.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Every later URL comes from server.baseUrl() rather than from the 0 passed here.
        VerificationServer server = new VerificationServer(0);
        server.start();
        // This must run before the activity is built and the SDK is called: it grants the
        // permissions and registers the cameras, encoder and microphone that the screens open, and
        // it clears face, holdStill and rowPadding.
        Device.setUp();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        wrapper_tools sdk = host.sdk;

        job("GataLiveness_Start before Gata_INIT (a mistake the SDK checks for)");
        System.out.println("  returned " + sdk.GataLiveness_Start(false));

        job("Gata_INIT against " + server.baseUrl() + ", with colours, one of them not a colour");
        try {
            // The catch keeps the run going if the colour arguments are rejected; the
            // four-argument initialisation on the next line then makes the SDK ready whether or
            // not this call succeeded.
            sdk.Gata_INIT(host, "host-app-key", server.baseUrl(), host, "#212142", "FFFFFF", "212142", "#FFFFFF", "blue?");
        } catch (IllegalArgumentException e) {
            System.out.println("  Gata_INIT threw " + e);
        }
        host.initSdk(server.baseUrl());
        // Newlines are turned into spaces so the reply prints on one line.
        System.out.println("  " + sdk.Gata_TestAPI(host, "host-app-key", server.baseUrl()).replace('\n', ' '));

        job("Settings");
        wrapper_tools.setLanguage(0);
        wrapper_tools.setApplicationID(2);
        wrapper_tools.setEngineMODE(1);
        System.out.println("  language " + wrapper_tools.getLanguage() + ", application " + wrapper_tools.getApplicationID()
                + ", show logos " + wrapper_tools.getShowLogos() + ", message '" + wrapper_tools.getGlobalMessage() + "'");

        job("GataLiveness_Start(false)");
        System.out.println("  returned " + sdk.GataLiveness_Start(false));
        // This returns only once no further screen is started, so the video bytes and snapshot
        // read next are final for this job.
        Device.useScreens();
        Bitmap frame = wrapper_tools.getSimapleFrame();
        System.out.println("  video " + length(PublicVals.getFrameBytes()) + " bytes, snapshot "
                + (frame == null ? null : frame.getWidth() + "x" + frame.getHeight()));

        job("GataLiveness_Start(true): the video is checked on the server");
        System.out.println("  returned " + sdk.GataLiveness_Start(true));
        Device.useScreens();
        // This counts only results added after useScreens returns; if one arrived while the
        // screens ran, it waits the full ten seconds and prints "no result".
        awaitResult(host);

        job("GataLiveness_Start(false) with no face in the oval");
        int before = host.results.size();
        sdk.GataLiveness_Start(false);
        android.app.Activity screen = Device.openNextScreen();
        Device.startLiveness(screen);
        // Frames 0 to 2 show the face that startLiveness placed; face is cleared after frame 2, so
        // frames 3 to 19 show only the dark background.
        for (int i = 0; i < 20 && !screen.isFinishing(); i++) {
            Device.deliverFrame(i % 3);
            if (i >= 2) Device.face = null;
        }
        Device.waitFor(() -> host.results.size() > before);

        job("GataCCR_ReadCard");
        sdk.GataCCR_ReadCard();
        Device.useScreens();
        System.out.println("  card " + size(PublicVals.getSecondBitmap()));

        job("GataCCR_TakeSelfie");
        sdk.GataCCR_TakeSelfie();
        Device.useScreens();
        System.out.println("  selfie " + size(PublicVals.getFrameBitmap()));

        job("Show_Selfie");
        sdk.Show_Selfie(host);
        Device.useScreens();
        System.out.println("  selfie " + size(PublicVals.getFrameBitmap()));

        job("GataVoice_Start");
        sdk.GataVoice_Start();
        Device.useScreens();
        System.out.println("  voice " + length(PublicVals.getVoiceBytes()) + " bytes of WAV");

        job("Show_Form(frmSelfie)");
        sdk.Show_Form(PublicVals.enmFormName.frmSelfie);
        Device.useScreens();
        System.out.println("  selfie " + size(PublicVals.getFrameBitmap()));

        sdk.setOtherWebServiceParams(new String[]{"branch"}, new String[]{"example"});
        for (PublicVals.enmWizardForms wizard : PublicVals.enmWizardForms.values()) {
            job("Show_Wizard(" + wizard + ")");
            int count = host.results.size();
            sdk.Show_Wizard(wizard, "user-7", "Example User", "token-7", "key-7");
            // If no sentence appears within ten seconds, the wait gives up and the line below
            // prints whatever getSentence1 holds.
            Device.waitFor(() -> PublicVals.getSentence1() != null && !PublicVals.getSentence1().isEmpty());
            System.out.println("  sentence: " + PublicVals.getSentence1());
            Device.useScreens();
            if (!Device.waitFor(() -> host.results.size() > count)) {
                System.out.println("  no upload: nothing that this wizard sends was captured");
            }
        }
        // This stays true for the rest of the run, so every later passLiveness frame is delivered
        // with an offset of 0.
        Device.holdStill = true;
        job("GataLiveness_Start(true) with the face held still, as a photo held up");
        sdk.GataLiveness_Start(true);
        Device.useScreens();
        awaitResult(host);
        job("Show_Wizard(frmLiveness) with the face held still");
        sdk.Show_Wizard(PublicVals.enmWizardForms.frmLiveness, "user-8", "Still User", "token-8", "key-8");
        Device.useScreens();
        awaitResult(host);

        job("GataCCR_TakeSelfie on its own after the wizards");
        int after = host.results.size();
        sdk.GataCCR_TakeSelfie();
        // Take is pressed directly instead of through useScreens, so the screen started afterwards
        // is opened and reported below rather than acted on.
        Device.press(Device.openNextScreen(), "Take");
        android.app.Activity next = Device.openNextScreen();
        System.out.println("  next screen: " + (next == null ? "none" : next.getLocalClassName()) + ", event: "
                + (Device.waitFor(() -> host.results.size() > after) ? host.results.get(after) : "none"));
        server.stop();
    }

    private static void job(String name) {
        System.out.println("== " + name);
    }

    /**
     * The count is taken on entry, so only results added from now on end the wait.
     */
    private static void awaitResult(HostActivity host) {
        int before = host.results.size();
        if (!Device.waitFor(() -> host.results.size() > before)) System.out.println("  no result");
    }

    private static int length(byte[] bytes) {
        return bytes == null ? 0 : bytes.length;
    }

    private static String size(Bitmap bitmap) {
        return bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
