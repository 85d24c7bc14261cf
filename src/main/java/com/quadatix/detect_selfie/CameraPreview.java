/*
 * Shows a Camera1 preview on a SurfaceView. The constructor registers the view as its own holder's
 * callback. surfaceCreated attaches the new surface to the camera. Each surfaceChanged stops the
 * preview, sets a 90 degree display rotation and reattaches the surface and frame callback before
 * restarting. The caller owns the camera: surfaceDestroyed does nothing, so stopping and releasing
 * it is left to whoever created this view.
 */
package com.quadatix.detect_selfie;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public final class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    private Camera.PreviewCallback previewCallback;

    private SurfaceHolder holder;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;

        holder = getHolder();
        holder.addCallback(this);
    }

    public final void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.d("DBG", "Error setting camera preview: " + e.getMessage());
        }
    }

    public final void surfaceDestroyed(SurfaceHolder holder) {}

    public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Without a surface there is nothing to show the preview on, so the camera is left
        // untouched.
        if (this.holder.getSurface() == null) {
            return;
        }
        try {
            // The preview must be stopped before its display settings change; the exception is
            // ignored because the preview may not be running yet.
            camera.stopPreview();
        } catch (Exception e) {}
        try {
            // Rotates the preview 90 degrees clockwise so the sensor image shows upright on the
            // portrait-locked screen.
            this.camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(this.holder);
            // The frame callback is set again on every surface change, after the surface is
            // attached and before the preview starts.
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
        } catch (Exception e) {
            Log.d("DBG", "Error starting camera preview: " + e.getMessage());
        }
    }
}
