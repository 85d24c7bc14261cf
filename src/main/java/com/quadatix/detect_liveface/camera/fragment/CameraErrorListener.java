/*
 * Callbacks through which the camera fragments report failures, one for each exception type plus
 * one for session configuration failure.
 */
package com.quadatix.detect_liveface.camera.fragment;

import android.hardware.camera2.CameraAccessException;

import java.io.IOException;

public interface CameraErrorListener {
    void onCameraAccessError(CameraAccessException e);
    void onNullPointerError(NullPointerException e);
    void onInterruptedError(InterruptedException e);
    void onIOError(IOException e);
    void onConfigureError();
}
