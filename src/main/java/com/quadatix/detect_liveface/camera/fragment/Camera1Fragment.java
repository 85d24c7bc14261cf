/*
 * Runs a front-camera preview through the legacy android.hardware.Camera API inside a fragment and
 * passes each preview frame to LivenessDetector. onResume starts the preview at once when the
 * texture view from getTextureViewId already has a surface. Otherwise surfaceTextureListener
 * starts it when the surface arrives. startPreview opens and configures the camera, sizes the view
 * to the preview's aspect ratio and publishes the frame size to PublicVals. The camera field and
 * previewStopped are shared by the preview callback, startPreview and stopPreview; a null camera
 * field is what lets startPreview open the camera again. The fragment acts as its own
 * CameraErrorListener.
 */
package com.quadatix.detect_liveface.camera.fragment;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.quadatix.detect_liveface.LivenessDetector;
import com.quadatix.othertools.Dimensions;
import com.quadatix.othertools.PublicVals;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
public abstract class Camera1Fragment extends Fragment implements CameraErrorListener {

    private static final boolean debug = PublicVals.isDebugLogging();
    private Camera camera;
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    private boolean previewStopped = false;
    private CameraErrorListener errorListener;
    private AutoFitTextureView textureView;
    String permissionMessage;
    /**
     * Passes the raw preview bytes on only while a camera is held and stopPreview has not run
     * since the last start, so frames delivered during teardown are dropped.
     */
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public final void onPreviewFrame(byte[] data, Camera camera) {
            if ((!previewStopped) && (Camera1Fragment.this.camera != null)) {
                LivenessDetector.onPreviewFrame(data);
            }
        }
    };

    /**
     * Layout id of the AutoFitTextureView in the subclass's view. onViewCreated looks the view up
     * with it, and the preview cannot start before that has happened.
     */
    public abstract int getTextureViewId();

    /**
     * Installed by onResume only when the surface was not yet available. Its callbacks then do the
     * work onResume would otherwise have done.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The SDK is initialised here and again inside startPreview once the camera is
                // open.
                LivenessDetector.initFaceSdk();
                startPreview();
        }
        @Override
        public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // A size change republishes the view and restarts detection without reopening the
            // camera.
            PublicVals.setTextureView(textureView);
            LivenessDetector.restart();
        }
        @Override
        public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }
        @Override
        public final void onSurfaceTextureUpdated(SurfaceTexture surface) {}
    };

    public final void startPreview() {
        if (debug) Log.v("Camera1Fragment", "startPreview:");
        // Does nothing while a camera is held. After a failed setup or a stopPreview the field is
        // null, and a call opens the camera again.
        if (camera == null) {

            try {
                Camera.Parameters parameters;
                List<String> focusModes;
                List<int[]> supportedFpsRange;
                int[] fpsRange;
                Camera.Size previewSize;
                Camera.Size pictureSize;
                PublicVals.setVoiceEnabled(false);
                // Any RuntimeException from here up to setParameters lands in the catch below.
                // That includes a failed open, an empty fps-range list, or a textureView not yet
                // looked up.
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                parameters = camera.getParameters();
                focusModes = parameters.getSupportedFocusModes();
                // Focus preference is continuous picture, then continuous video, then single auto
                // focus. When none of these is supported, the camera's default mode stays.
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                } else {
                    if (debug) Log.i("Camera1Fragment", "Camera does not support autofocus");
                }
                // use the last supported fps range
                supportedFpsRange = parameters.getSupportedPreviewFpsRange();
                fpsRange = supportedFpsRange.get(supportedFpsRange.size()-1);
                Log.i("Camera1Fragment", String.format("fps:%d-%d", fpsRange[0], fpsRange[1])	);
                parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                parameters.setRecordingHint(true);
                // chooseSize takes the supported size with the smallest sum of width and height
                // distances to 1280x720. For example, among 1920x1080 (distance 1000), 1280x960
                // (240) and 960x720 (320) it picks 1280x960.
                previewSize = chooseSize(parameters.getSupportedPreviewSizes());
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                // Width and height are swapped because the display is rotated by 90 degrees
                // further down. A 1280x720 preview therefore gives the view a 720:1280 portrait
                // ratio.
                textureView.setAspectRatio(previewSize.height, previewSize.width);
                pictureSize = chooseSize(parameters.getSupportedPictureSizes());
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
                parameters.setExposureCompensation(0);
                // None of the settings above take effect until the parameters are written back
                // here.
                camera.setParameters(parameters);
            } catch (RuntimeException e) {
                Log.e("Camera1Fragment", "startPreview:", e);
                // Releasing and clearing the camera skips the start-up block below and leaves
                // startPreview free to try again.
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
            }
            if (camera != null) {
                // Reads the preview size back from the camera, so PublicVals holds the size
                // actually in force.
                Camera.Size cameraPreviewSize = camera.getParameters().getPreviewSize();
                PublicVals.setFaceSize(new Dimensions(cameraPreviewSize.width, cameraPreviewSize.height));
                LivenessDetector.initFaceSdk();

                // The restart is posted to the main looper, so it runs after the current
                // main-thread work instead of inside startPreview.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LivenessDetector.restart();
                    }
                });

                camera.setPreviewCallback(previewCallback);
                try {
                    // If binding the texture fails, the error is only printed and the preview
                    // still starts.
                    camera.setPreviewTexture(textureView.getSurfaceTexture());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Cleared before the preview starts, so the first frames already pass the
                // callback's check.
                previewStopped = false;
                camera.setDisplayOrientation(90);
                camera.startPreview();
            }
        }
    }

    // the supported size closest to 1280x720
    private static Camera.Size chooseSize(List<Camera.Size> supportedSizeList) {
        // An empty list makes Collections.min throw NoSuchElementException, which startPreview's
        // catch handles as a RuntimeException.
        return Collections.min(supportedSizeList, new PreviewSizeComparator());

    }

    public final void stopPreview() {
        // The flag is set first so callbacks that arrive during release no longer reach the
        // detector. The PublicVals flags are reset whether or not a camera is held.
        previewStopped = true;
        PublicVals.setVoiceEnabled(true);
        PublicVals.setDetecting(false);
        PublicVals.setFaceMatched(false);
        if (debug)Log.v("Camera1Fragment", "stopPreview:");
        if (camera != null) {
            try {
                // Callback and display are detached before the camera is stopped and released. If
                // setPreviewDisplay throws, the remaining steps are skipped and the camera field
                // keeps its value.
                camera.setPreviewDisplay(null);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Detector state is reset here on creation and again when the view is made.
        LivenessDetector.resetState();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LivenessDetector.resetState();
        textureView = view.findViewById(getTextureViewId());
        errorListener = this;
    }

    public void onResume() {
        super.onResume();
        // A new background thread is started on every resume and ended in onPause.
        backgroundThread = new HandlerThread("CameraBackground1");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // With a surface already present the preview starts at once. Otherwise the listener starts
        // it once the surface arrives.
        if (textureView.isAvailable()) {
            PublicVals.setTextureView(textureView);
            startPreview();
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    public void onPause() {
        // Quits the thread after its pending messages and waits for it to end. If the wait is
        // interrupted, the references stay set and the error goes to the listener.
        if (backgroundHandler != null) {
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                errorListener.onInterruptedError(e);
            }
        }
        super.onPause();
    }

    /**
     * Each error callback only prints or logs. None of them stops the preview or retries.
     */
    @Override
    public final void onCameraAccessError(CameraAccessException e) {
        e.printStackTrace();
    }
    @Override
    public final void onNullPointerError(NullPointerException e) {
        e.printStackTrace();

    }
    @Override
    public final void onInterruptedError(InterruptedException e) {
        e.printStackTrace();
    }
    @Override
    public final void onIOError(IOException e) {
        e.printStackTrace();
    }
    @Override
    public final void onConfigureError() {
        Log.e("Camera1Fragment", "Failed to configure camera");
    }
}
