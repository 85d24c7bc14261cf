/*
 * Drives each SDK screen through its public start call, presses its buttons by label, and checks
 * that the screen finishes, releases its camera or updates its views. Every test inherits a
 * started VerificationServer, an initialised host and `sdk` from HostedTest. The helper `open`
 * runs the start call, takes the screen that call launched from Device, and presses any link
 * buttons before returning it. The camera, torch and sending-dialog checks read state through
 * Robolectric shadows and PublicVals rather than through the screens themselves.
 */
package com.quadatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadatix.detect_cardface.frmCameraCardScanner;
import com.quadatix.detect_selfie.frm_getSelfie;
import com.quadatix.othertools.DismissRunnable;
import com.quadatix.othertools.LocalizedStrings;
import com.quadatix.othertools.PublicVals;
import com.quadatix.othertools.SendingProgressDialog;
import com.quadatix.othertools.ShowEncodingRunnable;
import com.quadatix.othertools.ShowResultRunnable;
import com.quadatix.othertools.ShowRunnable;
import com.quadatix.othertools.ShowSendingRunnable;

import example.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Each screen and the sending dialog open, and each button reaches its method. */
public class ScreensTest extends HostedTest {

    /**
     * Runs the start action, takes the next launched screen and presses each named button in
     * order. Each press must launch an ACTION_VIEW intent, and the button name is used as the
     * assertion message so a failing label is named in the report. The screen is returned still
     * open so the caller can press its closing button.
     */
    private Activity open(Runnable start, String... buttons) {
        start.run();
        Activity screen = Device.openNextScreen();
        for (String button : buttons) {
            Device.press(screen, button);
            // getNextStartedActivity removes the intent it returns, so each press is checked
            // against the one intent it started; if a press started nothing, `web` is null and the
            // test fails on getAction.
            Intent web = shadowOf(Device.app()).getNextStartedActivity();
            assertEquals(button, Intent.ACTION_VIEW, web.getAction());
        }
        return screen;
    }

    /**
     * Liveness and voice are closed with Close, while the selfie screen uses Back. Closing the
     * voice screen without recording must leave no voice bytes in PublicVals.
     */
    @Test
    public void closeAndBackButtonsEndTheirScreens() {
        Activity liveness = open(() -> sdk.GataLiveness_Start(false), "Website");
        Device.press(liveness, "Close");
        assertTrue(liveness.isFinishing());
        Activity selfie = open(sdk::GataCCR_TakeSelfie);
        Device.press(selfie, "Back");
        assertTrue(selfie.isFinishing());
        Activity voice = open(sdk::GataVoice_Start, "Website");
        Device.press(voice, "Close");
        assertTrue(voice.isFinishing());
        assertEquals(null, PublicVals.getVoiceBytes());
    }

    @Test
    public void selfieScreenClosesWhenTheCameraIsRefusedAndDrawsItsMaskWhenAllowedLater() {
        // Camera access is denied before the first selfie screen opens, so that screen must close
        // when the permission result reports a refusal.
        shadowOf(Device.app()).denyPermissions(Manifest.permission.CAMERA);
        Activity refused = open(sdk::GataCCR_TakeSelfie);
        refused.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
        Activity allowed = open(sdk::GataCCR_TakeSelfie);
        // The second screen opens while access is still denied. Granting it in the shadow before
        // delivering the result lets the screen go on, and Device.idle runs the posted work so the
        // mask image is set before it is read.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.CAMERA);
        allowed.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Device.idle();
        assertNotNull(((ImageView) allowed.findViewById(PublicVals.getResourceId("id", "ALLImage"))).getDrawable());
        // The screen is expected to be finishing after two Take presses.
        Device.press(allowed, "Take");
        Device.press(allowed, "Take");
        assertTrue(allowed.isFinishing());
    }

    @Test
    public void leavingTheCameraScreensReleasesTheirCameras() {
        // Each camera is read from the shadow right after setup, before pause, stop and destroy
        // run, so the release check applies to the camera that screen opened.
        ActivityController<frm_getSelfie> selfie = Robolectric.buildActivity(frm_getSelfie.class).setup();
        Camera selfieCamera = example.DeviceShadows.PictureCamera.current();
        selfie.pause().stop().destroy();
        assertTrue(shadowOf(selfieCamera).isReleased());
        ActivityController<frmCameraCardScanner> card = Robolectric.buildActivity(frmCameraCardScanner.class).setup();
        Camera cardCamera = example.DeviceShadows.PictureCamera.current();
        card.pause().stop().destroy();
        assertTrue(shadowOf(cardCamera).isReleased());
    }

    @Test
    public void cardScannerTogglesTheTorch() {
        // The flash feature is declared before the card scanner opens, so the Flash button runs on
        // a device that reports a flash.
        shadowOf(Device.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Activity card = open(sdk::GataCCR_ReadCard, "Website");
        Camera camera = example.DeviceShadows.PictureCamera.current();
        // Each Flash press flips the mode: the first sets torch and the second sets it back to
        // off.
        Device.press(card, "Flash");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        Device.press(card, "Flash");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        Device.press(card, "Back");
        assertTrue(card.isFinishing());
    }

    @Test
    public void sendingDialogMarksEachStep() {
        // Each dialog runnable is run directly on the test thread, in the order show, encode,
        // send, result, dismiss.
        SendingProgressDialog dialog = PublicVals.getSendingDialog();
        new ShowRunnable(dialog).run();
        assertTrue(dialog.isShowing());
        Runnable[] steps = {new ShowEncodingRunnable(dialog), new ShowSendingRunnable(dialog), new ShowResultRunnable(dialog)};
        // Keys are resolved through LocalizedStrings, so the expected text follows the active
        // language; the key spellings must match the string keys exactly as written.
        String[] messages = {"KeySendDLG_Encodeing", "KeySendDLG_Sending", "KeySendDLG_GetResunt"};
        TextView message = dialog.findViewById(PublicVals.getResourceId("id", "txtMessages"));
        for (int i = 0; i < steps.length; i++) {
            steps[i].run();
            assertEquals(LocalizedStrings.getString(messages[i]), message.getText().toString());
            // Step i marks button btnSep(i + 2): encoding marks btnSep2, sending btnSep3 and
            // result btnSep4.
            Button step = dialog.findViewById(PublicVals.getResourceId("id", "btnSep" + (i + 2)));
            // The cast requires that the runnable gave the button a plain ColorDrawable
            // background; any other drawable throws ClassCastException here.
            assertEquals(0xFFFFEB3B, ((ColorDrawable) step.getBackground()).getColor());
        }
        new DismissRunnable(dialog).run();
        assertFalse(dialog.isShowing());
    }
}
