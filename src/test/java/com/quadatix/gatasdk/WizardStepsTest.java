/*
 * Walks ShowNextFrom through each wizard by reading which screen each call launches, while
 * planting in PublicVals the data each step would have produced. A step whose data is missing
 * launches nothing, so the wizard stays on that step until the data is set. Show_Form used after a
 * finished wizard leaves ShowNextFrom with nothing to start or send.
 */
package com.quadatix.gatasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import com.quadatix.HostedTest;
import com.quadatix.othertools.PublicVals;

import example.Device;

import org.junit.Test;

/** ShowNextFrom's step order, and its holds when a step left no data. */
public class WizardStepsTest extends HostedTest {

    /**
     * Takes the next started intent, which removes it from the queue, and returns its class name
     * after the last dot, or null when nothing has started since the last call.
     */
    private String nextScreen() {
        android.content.Intent intent = shadowOf(Device.app()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    @Test
    public void cardLivenessVoiceStepsInOrderAndHoldsWithoutData() {
        // The card step needs the second bitmap and the liveness step needs frame bytes; each
        // ShowNextFrom made before that data is set starts nothing.
        sdk.Show_Wizard(PublicVals.enmWizardForms.frmCardLivenessVoice, "u", "n", "t", "k");
        assertEquals("frmCameraCardScanner", nextScreen());
        sdk.ShowNextFrom();
        assertNull(nextScreen());
        PublicVals.setBitmaps(null, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        sdk.ShowNextFrom();
        assertEquals("camface", nextScreen());
        sdk.ShowNextFrom();
        assertNull(nextScreen());
        PublicVals.setFrameBytes(new byte[]{1});
        sdk.ShowNextFrom();
        assertEquals("VoiceRecording", nextScreen());
    }

    @Test
    public void selfieWizardsOpenTheSelfieFirstAndHoldWithoutIt() {
        sdk.Show_Wizard(PublicVals.enmWizardForms.frmSelfieCard, "u", "n", "t", "k");
        assertEquals("frm_getSelfie", nextScreen());
        sdk.ShowNextFrom();
        assertNull(nextScreen());
        PublicVals.setFrameBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        sdk.ShowNextFrom();
        assertEquals("frmCameraCardScanner", nextScreen());
        sdk.Show_Wizard(PublicVals.enmWizardForms.frmSelfieLiveness, "u", "n", "t", "k");
        assertEquals("frm_getSelfie", nextScreen());
        PublicVals.setFrameBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        sdk.ShowNextFrom();
        assertEquals("camface", nextScreen());
    }

    @Test
    public void wizardStartsClearTheDataOfEarlierSessions() {
        // Bytes set before Show_Wizard are cleared when it starts, so stale bytes cannot move the
        // wizard past liveness.
        PublicVals.setFrameBytes(new byte[]{1});
        sdk.Show_Wizard(PublicVals.enmWizardForms.frmLivenessVoice, "u", "n", "t", "k");
        assertEquals("camface", nextScreen());
        assertNull(PublicVals.getFrameBytes());
        sdk.ShowNextFrom();
        assertNull(nextScreen());
    }

    @Test
    public void singleScreensAfterAFinishedWizardStartNoStepAndSendNothing() {
        sdk.Show_Wizard(PublicVals.enmWizardForms.frmCardLiveness, "u", "n", "t", "k");
        assertEquals("frmCameraCardScanner", nextScreen());
        PublicVals.setBitmaps(null, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        sdk.ShowNextFrom();
        assertEquals("camface", nextScreen());
        PublicVals.setFrameBytes(new byte[]{1});
        sdk.ShowNextFrom();
        // With card and liveness data both present, the wizard finishes and sends, which raises
        // one result.
        assertNotNull(nextResult(0));
        // After that, single forms open their own screen, but ShowNextFrom opens no next screen
        // and raises no second result.
        sdk.Show_Form(PublicVals.enmFormName.frmCard);
        assertEquals("frmCameraCardScanner", nextScreen());
        sdk.ShowNextFrom();
        assertNull(nextScreen());
        sdk.Show_Form(PublicVals.enmFormName.frmLiveness);
        assertEquals("camface", nextScreen());
        sdk.ShowNextFrom();
        assertNull(nextResult(1));
    }
}
