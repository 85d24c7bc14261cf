/*
 * Runs each public SDK job the way a host app does: start it through wrapper_tools, let
 * Device.useScreens work through the screens it opens, then read the kept data from PublicVals or
 * the event from host.results. Wizard jobs go through the upload path to the inherited
 * VerificationServer. The settings test changes static SDK state that later calls read.
 */
package com.quadatix.gatasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.TextView;

import com.quadatix.HostedTest;
import com.quadatix.detect_cardface.frmCameraCardScanner;
import com.quadatix.othertools.LocalizedStrings;
import com.quadatix.othertools.PublicVals;

import example.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** One test a job, through wrapper_tools as an app calls it. */
public class JobsTest extends HostedTest {

    @Test
    public void initialiseAppliesColoursAndDescribesTheApi() {
        // The colours mix "#"-prefixed and bare hex; the asserts show the bare "405060" is read as
        // #405060. Gata_TestAPI echoes the activity title, key and URL in a fixed layout with a
        // space before BaseURL.
        sdk.Gata_INIT(host, "key", server.baseUrl(), host, "#102030", "405060", "#708090", "A0B0C0", "#D0E0F0");
        assertEquals(Color.parseColor("#405060"), PublicVals.getButtonTextColor());
        assertEquals(Color.parseColor("#D0E0F0"), PublicVals.getAccentColor());
        assertNotNull(PublicVals.getPassword());
        assertEquals("Activity Caption:" + host.getTitle() + "\nKey: key\n BaseURL:url", sdk.Gata_TestAPI(host, "key", "url"));
    }

    @Test
    public void livenessSuccessKeepsVideoAndSnapshot() {
        // Without the server check, the start returns READYFORCHECK. After the screens finish,
        // frame bytes and a sample frame are kept and no event is raised.
        assertEquals(PublicVals.enmliveness_Result.READYFORCHECK, sdk.GataLiveness_Start(false));
        Device.useScreens();
        assertTrue(PublicVals.getFrameBytes().length > 0);
        assertNotNull(wrapper_tools.getSimapleFrame());
        assertTrue(host.results.isEmpty());
    }

    @Test
    public void livenessCheckedOnServerReportsItsAnswer() {
        // With true, the session is checked on the server, and the answer's event starts with the
        // REAL success prefix followed by a score.
        sdk.GataLiveness_Start(true);
        Device.useScreens();
        assertTrue(nextResult(0).startsWith("Success: *** REAL *** scoreDA: "));
    }

    @Test
    public void cardScanKeepsCardAndFaceCrops() {
        sdk.GataCCR_ReadCard();
        Device.useScreens();
        assertNotNull(PublicVals.getSecondBitmap());
    }

    @Test
    public void selfieKeepsTheShot() {
        sdk.GataCCR_TakeSelfie();
        Device.useScreens();
        // The kept selfie must be taller than it is wide.
        assertTrue(PublicVals.getFrameBitmap().getHeight() > PublicVals.getFrameBitmap().getWidth());
    }

    @Test
    public void voiceKeepsTheRecordingAsWav() {
        sdk.GataVoice_Start();
        Device.useScreens();
        byte[] wav = PublicVals.getVoiceBytes();
        assertEquals("RIFF", new String(wav, 0, 4));
        assertTrue(wav.length > 44);
    }

    @Test
    public void wizardUploadsToRegisterUserThroughTheSendingDialog() {
        // The extra parameters are set before the wizard starts so that its upload can carry them.
        sdk.setOtherWebServiceParams(new String[]{"branch"}, new String[]{"7"});
        sdk.Show_Wizard(PublicVals.enmWizardForms.frmSelfieLiveness, "user", "name", "token", "key");
        Device.useScreens();
        assertEquals("Success: *** REAL ***", nextResult(0));
        // Device.idle runs queued main-thread work so the dialog's final message and dismissal are
        // applied before they are read.
        Device.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(PublicVals.getResourceId("id", "txtMessages"));
        assertEquals(LocalizedStrings.getString("KeySendDLG_GetResunt"), message.getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void voiceAndCardWizardsUploadTheirRecordingAndCard() {
        // Two wizards run in turn on one SDK; each adds one result, read at indexes 0 and 1.
        sdk.Show_Wizard(PublicVals.enmWizardForms.frmVoice, "user", "name", "token", "key");
        Device.useScreens();
        assertEquals("Success: *** REAL ***", nextResult(0));
        sdk.Show_Wizard(PublicVals.enmWizardForms.frmCard, "user", "name", "token", "key");
        Device.useScreens();
        assertEquals("Success: *** REAL ***", nextResult(1));
    }

    @Test
    public void selfieCardWizardUploadsToVerifyFaces() {
        sdk.Show_Wizard(PublicVals.enmWizardForms.frmSelfieCard, "user", "name", "token", "key");
        Device.useScreens();
        assertTrue(nextResult(0).startsWith("FaceVerification_"));
    }

    @Test
    public void singleFormOpensItsScreenOnly() {
        // frmEmpty opens no screen; frmCard opens the card scanner.
        sdk.Show_Form(PublicVals.enmFormName.frmEmpty);
        assertNull(Device.openNextScreen());
        sdk.Show_Form(PublicVals.enmFormName.frmCard);
        assertTrue(Device.openNextScreen() instanceof frmCameraCardScanner);
    }

    @Test
    public void settingsChangeModeBrandAndLanguage() {
        // Mode 2 turns the move check off.
        wrapper_tools.setEngineMODE(2);
        assertFalse(PublicVals.getMoveCheckEnabled());
        wrapper_tools.setApplicationID(2);
        assertEquals(2, wrapper_tools.getApplicationID());
        wrapper_tools.setLanguage(0);
        assertEquals(0, wrapper_tools.getLanguage());
        assertFalse(wrapper_tools.getShowLogos());
        // getGlobalMessage returns the message once and empty afterwards, so reading it consumes
        // it.
        sdk.onGetResult(PublicVals.enmliveness_Result.VPNError, PublicVals.enmFaceResult.Ignore);
        assertEquals("VPN error", wrapper_tools.getGlobalMessage());
        assertEquals("", wrapper_tools.getGlobalMessage());
        // With application ID 2 set, the selfie screen's Website button must open the site
        // expected for that ID.
        sdk.Show_Selfie(host);
        Activity screen = Device.openNextScreen();
        Device.press(screen, "Website");
        assertEquals("https://www.brand-b.example/", shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
