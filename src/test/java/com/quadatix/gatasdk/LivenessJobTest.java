package com.quadatix.gatasdk;

import static org.junit.Assert.*;

import android.app.Activity;

import com.quadatix.othertools.PublicVals;

import example.Device;
import example.HostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.VerificationServer;

@RunWith(RobolectricTestRunner.class)
public class LivenessJobTest {
    private VerificationServer server;
    private HostActivity host;

    @Before
    public void setUp() throws Exception {
        server = new VerificationServer(0);
        server.start();
        Device.setUp();
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.initSdk(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void livenessSuccessKeepsVideoAndSnapshot() {
        assertEquals(PublicVals.enmliveness_Result.READYFORCHECK, host.sdk.GataLiveness_Start(false));
        System.out.println("MODE " + org.robolectric.config.ConfigurationRegistry.get(org.robolectric.annotation.GraphicsMode.Mode.class));
        Activity screen = Device.openNextScreen();
        Device.showCameraSurface(screen);
        Device.press(screen, "EditSendButton");
        android.view.Surface sf = new android.view.Surface(new android.graphics.SurfaceTexture(false));
        System.out.println("VALID " + sf.isValid() + " tex=" + PublicVals.textureView + " ov=" + PublicVals.getOverlayLayout().getWidth());
        Device.faceInOval();
        for (int i = 0; i < 80 && PublicVals.getFrameBytes() == null; i++) {
            Device.deliverFrame(i % 2);
            if (PublicVals.getPreviewRect() != null) Device.faceInOval();
            System.out.println("I " + i + " " + PublicVals.getRecordState() + " m=" + PublicVals.getFaceMatched() + " r=" + PublicVals.getPreviewRect() + " f=" + Device.face + " t=" + (PublicVals.getMessageView() == null ? null : PublicVals.getMessageView().getText()) + " " + PublicVals.getFaceResult());
        }
        assertNotNull(PublicVals.getFrameBytes());
        assertNotNull(wrapper_tools.getSimapleFrame());
    }
}
