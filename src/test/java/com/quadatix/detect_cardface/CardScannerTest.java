/*
 * Checks that the card scanner drops preview frames that arrive while its detect thread is busy.
 * The thread is parked on a latch while 25 frames are delivered, then released. A marker task is
 * queued behind them and awaited, so work queued earlier has run before frameCount is read.
 */
package com.quadatix.detect_cardface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quadatix.HostedTest;

import example.Device;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The card scanner's handling of preview frames. */
public class CardScannerTest extends HostedTest {

    @Test
    public void framesThatArriveWhileOneIsHandledAreDropped() throws InterruptedException {
        sdk.GataCCR_ReadCard();
        frmCameraCardScanner scanner = (frmCameraCardScanner) Device.openNextScreen();
        CountDownLatch busy = new CountDownLatch(1);
        scanner.runOnDetectThread(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        for (int i = 0; i < 25; i++) Device.deliverCardFrame(true);
        busy.countDown();
        CountDownLatch handled = new CountDownLatch(1);
        scanner.runOnDetectThread(handled::countDown);
        handled.await(10, TimeUnit.SECONDS);
        // Only one of the 25 frames may be counted, and handling it must not close the scanner.
        assertEquals(1, scanner.frameCount);
        assertFalse(scanner.isFinishing());
    }
}
