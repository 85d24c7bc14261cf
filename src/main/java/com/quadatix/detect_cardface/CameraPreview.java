/*
 * Shows the camera preview on a SurfaceView and reconnects the camera to it as the surface appears
 * and changes. The constructor registers the view as its own surface callback. surfaceCreated
 * attaches the surface. surfaceChanged stops the preview, rotates the display 90 degrees,
 * reattaches the surface and the frame callback, and restarts the preview.
 */
package com.quadatix.detect_cardface;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public final class CameraPreview extends SurfaceView
	implements SurfaceHolder.Callback {

	private SurfaceHolder holder;
	private Camera camera;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback cb) {
		super(context);
		this.camera = camera;

		this.previewCallback = cb;
		holder = getHolder();
		holder.addCallback(this);

	}
	
	

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException ex) {
			Log.d("DBG", "Error setting camera preview: " + ex.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		if (holder.getSurface() == null) {
			// preview surface does not exist
			return;
		}
		// Stopping can fail when the preview is not running yet, and that failure is ignored.
		try {
			camera.stopPreview();
		} catch (Exception ex) {

		}

		try {
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);

			camera.startPreview();
		} catch (Exception ex) {
			Log.d("DBG", "Error starting camera preview: " + ex.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}
	
	private Camera.PreviewCallback previewCallback;
}
