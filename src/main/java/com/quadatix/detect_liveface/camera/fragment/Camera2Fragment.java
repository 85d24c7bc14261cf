/*
 * Runs a camera2 preview in a fragment and, while frameCaptureEnabled is true, turns each frame
 * into a JPEG for LivenessDetector. onResume starts a background thread and calls openCamera,
 * either directly or through surfaceTextureListener. openCamera takes cameraOpenCloseLock, picks
 * the camera and sizes, sets up the ImageReader and asks CameraManager to open the device.
 * cameraStateCallback gives the lock back and builds a session over the texture and reader
 * surfaces, and captureSessionCallback starts the repeating request. Frames are repacked as NV21
 * and compressed on the background thread. closeCamera tears down under the same lock.
 */
package com.quadatix.detect_liveface.camera.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.quadatix.detect_liveface.LivenessDetector;
import com.quadatix.detect_liveface.camera.sizing.SizeSelector;
import com.quadatix.othertools.Dimensions;
import com.quadatix.othertools.PublicVals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class Camera2Fragment extends Fragment implements CameraErrorListener {

    /**
     * Gate for frame delivery: while it is false, each image is closed unused. restartPreview
     * clears it.
     */
    public boolean frameCaptureEnabled;
    String permissionMessage;
    private Size previewSize;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private Handler livenessHandler;
    private HandlerThread livenessThread;
    private final Object lock = new Object();
    private boolean processingFrame;
    /**
     * Static, so a single timer thread is shared by all instances of the fragment.
     */
    private static Timer timer = new Timer();
    private TimerTask frameTimerTask;
    private Size videoSize;
    private boolean sensorFlipped;
    /**
     * Lens facing that openCamera searches for; front by default.
     */
    private int lensFacing = CameraCharacteristics.LENS_FACING_FRONT;
    private CameraDevice cameraDevice;
    private CameraCharacteristics cameraCharacteristics = null;
    private CaptureRequest.Builder previewRequestBuilder;
    private CameraCaptureSession captureSession;

    private String cameraId;
    private CameraErrorListener errorListener;
    private AutoFitTextureView textureView;
    private ImageReader imageReader;
    /**
     * A single permit guards opening and closing. openCamera takes it and the device state
     * callbacks give it back, so closeCamera waits for an open in progress to settle.
     */
    private Semaphore cameraOpenCloseLock = new Semaphore(1);
    ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public final void onImageAvailable(ImageReader reader) {
            final Image image;
            // acquireLatestImage keeps only the newest queued frame and drops older ones. Null
            // means nothing new arrived.
            image = reader.acquireLatestImage();
            if (image == null) return;
            // A frame arriving while another is being converted is closed at once, so the reader's
            // three buffers are not used up.
            if (processingFrame) {
                image.close();
                Log.e("Camera2Fragment", "Ignore onImageAvailable");
                return;
            }
            if (image.getPlanes()[0].getBuffer() == null) {
                System.out.println("it is null object reference of planes");
                return;
            }
            if (frameCaptureEnabled && !processingFrame) {
                processingFrame = true;

                // pack the planes as NV21, row by row and pixel by pixel as their strides give
                // them, and compress the frame to JPEG
                ByteBuffer converted = ByteBuffer.allocate(image.getHeight() * image.getWidth() * 2);
                ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
                ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
                ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
                Image.Plane[] planes = image.getPlanes();
                // The Y plane is copied one row at a time, starting at row times rowStride, into
                // width bytes per row, which drops any padding at the row end. For 1280x720 this
                // fills 921600 bytes.
                for (int row = 0; row < image.getHeight(); row++) {
                    yBuffer.position(row * planes[0].getRowStride());
                    yBuffer.get(converted.array(), row * image.getWidth(), image.getWidth());
                }
                // Chroma starts after the Y bytes. Each 2x2 pixel block adds one V byte and then
                // one U byte, read at row*rowStride + col*pixelStride. For 1280x720 that is
                // 640x360 pairs, or 460800 bytes, filling 1382400 of the 1843200 allocated.
                converted.position(image.getHeight() * image.getWidth());
                for (int row = 0; row < image.getHeight() / 2; row++) {
                    for (int col = 0; col < image.getWidth() / 2; col++) {
                        converted.put(vBuffer.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride()));
                        converted.put(uBuffer.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride()));
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                // YuvImage reads width*height*3/2 bytes from the array. The detector receives the
                // JPEG at quality 100, not the raw frame.
                YuvImage im = new YuvImage(converted.array(), ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
                im.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100, out);
                LivenessDetector.onPreviewFrame(out.toByteArray());
                image.close();
                processingFrame = false;
            } else image.close();
        }
    };

    /**
     * Each of the three device callbacks releases the permit taken in openCamera.
     */
    private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public final void onOpened(@NonNull CameraDevice cameraDevice) {
            // This method is called when the camera is opened.  We start camera preview here.
            cameraOpenCloseLock.release();
            Camera2Fragment.this.cameraDevice = cameraDevice;
            if (null != textureView) {
                // Sets the view transform now that previewSize is known.
                configureTransform(textureView.getWidth(), textureView.getHeight());
            }
            boolean isSurfaceTextureAvailable = textureView.isAvailable();
            if (Camera2Fragment.this.cameraDevice != null) {
                if (isSurfaceTextureAvailable) {
                    // A session is built only when the surface and previewSize both exist.
                    // Otherwise the device stays open without a session.
                    if (previewSize != null) {
                        try {
                            // createSurfaces also builds previewRequestBuilder, which onConfigured
                            // fills in later. The session callbacks run on backgroundHandler.
                            Camera2Fragment.this.cameraDevice.createCaptureSession(createSurfaces(), captureSessionCallback,
                                    backgroundHandler);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                            errorListener.onCameraAccessError(e);
                        }
                        // Schedules on a shared static timer at a 500 ms period; a reopen cancels
                        // the task of the earlier open first.
                        if (frameTimerTask != null) frameTimerTask.cancel();
                        timer.schedule(frameTimerTask = new FrameTimerTask(), 500, 500);
                    }
                }
            }
        }

        // Runs on the shared timer's thread, which is why it hands off to the main looper.
        final class FrameTimerTask extends TimerTask {
            @Override
            public final void run() {
                // posts an empty task to the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                    }
                });
            }
        }

        @Override
        public final void onDisconnected(@NonNull CameraDevice cameraDevice) {
            // Releases the permit, closes the device and clears the field, so closeCamera then
            // skips the device.
            cameraOpenCloseLock.release();
            cameraDevice.close();
            Camera2Fragment.this.cameraDevice = null;
        }

        @Override
        public final void onError(@NonNull CameraDevice cameraDevice, int errorCode) {
            cameraOpenCloseLock.release();
            cameraDevice.close();
            Camera2Fragment.this.cameraDevice = null;
            Activity activity = getActivity();
            // On a device error the hosting activity is also finished, which a disconnect does not
            // do.
            if (activity != null) activity.finish();
        }
    };
    private CameraCaptureSession.StateCallback captureSessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public final void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
            // The session is stored so closeCamera can close it.
            captureSession = cameraCaptureSession;
            // Continuous-picture focus is set only when the AF mode list contains it.
            if (isModeAvailable(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }
            if (isModeAvailable(CaptureRequest.CONTROL_AE_MODE_ON)) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            }
            if (cameraDevice != null) {
                try {
                    // USE_SCENE_MODE lets the steady-photo scene mode drive 3A. AE and AWB are
                    // left unlocked, and the camera's own face detection is turned off.
                    previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                    previewRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_STEADYPHOTO);
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                    previewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
                    String FaceDetectOffThreadName = "CameraPreview";
                    HandlerThread faceDetector = new HandlerThread(FaceDetectOffThreadName);
                    faceDetector.start();
                    // The repeating request sends each frame to both targets added in
                    // createSurfaces, the texture and the ImageReader, with no per-capture
                    // callback.
                    captureSession.setRepeatingRequest(previewRequestBuilder.build(), null,
                            null);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    errorListener.onCameraAccessError(e);
                }
            }
        }

        @Override
        public final void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
            // Without an activity, nothing is reported or finished.
            Activity activity = getActivity();
            if (activity != null) {
                errorListener.onConfigureError();
                activity.finish();
            }
        }
    };

    // Whether the given value is among the camera's available AF modes.
    private boolean isModeAvailable(int mode) {
        // A camera that reports no AF mode list counts as supporting none of the modes.
        int[] availableModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (availableModes == null) return false;
        for (int availableMode : availableModes) {
            if (availableMode == mode) return true;
        }
        return false;
    }

    public final void restartPreview(boolean closeOnly) {
        // The capture and detection flags are cleared before the camera closes, so late frames are
        // closed unused.
        frameCaptureEnabled = false;
        PublicVals.setFaceMatched(false);
        PublicVals.setDetecting(false);
        closeCamera();
        // false reopens the camera, true only closes it.
        if (!closeOnly) openCamera(textureView.getWidth(), textureView.getHeight());
    }

    //Block till available, then close camera and release resources occupied by camera
    private void closeCamera() {
        try {
            // Blocks until any open in progress has released the permit through the state
            // callback. The session is closed before the device.
            cameraOpenCloseLock.acquire();
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            errorListener.onInterruptedError(e);
            // The interrupt is reported to the listener and then rethrown unchecked.
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            cameraOpenCloseLock.release();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.permissionMessage = "Permission needed to use your camera";

        // The thread lives from onCreate until onDestroy quits it.
        livenessThread = new HandlerThread("Gata_Liveness");
        livenessThread.start();
        livenessHandler = new Handler(livenessThread.getLooper());
    }

    @Override
    public void onDestroy() {
        livenessThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textureView = view.findViewById(getTextureViewId());
        errorListener = this;
    }

    public abstract int getTextureViewId();

    @Override
    public void onResume() {
        super.onResume();
        // A new thread is started on every resume. Its handler receives ImageReader frames and
        // capture-session callbacks, so it must exist before openCamera runs.
        backgroundThread = new HandlerThread("CameraBackground2");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        boolean surfaceTextureAvailable = textureView.isAvailable();
        if (!surfaceTextureAvailable) {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        } else {
            PublicVals.setTextureView(textureView);
            openCamera(textureView.getWidth(), textureView.getHeight());
        }
    }

    @Override
    public void onPause() {
        // The surface and frame listeners stay, so that onResume and openCamera hand them on again.
        if (frameCaptureEnabled) {
            // Both branches close the camera. The first also clears frameCaptureEnabled and the
            // PublicVals detection flags.
            restartPreview(true);
        } else {
            closeCamera();
        }
        if (backgroundHandler != null) {
            // Quit after the camera is closed, then joined. If the join is interrupted, the
            // references stay set and the listener is told.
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

    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // A new surface initialises the SDK and opens the camera at the surface's size.
            LivenessDetector.initFaceSdk();
            openCamera(width, height);
        }

        @Override
        public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            // A resize recomputes the transform and restarts detection without reopening the
            // camera.
            configureTransform(width, height);
            PublicVals.setTextureView(textureView);
            LivenessDetector.restart();
        }

        @Override
        public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            return true;
        }
        @Override
        public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    // Opens the camera with the configured lens facing and prepares the preview size and image reader.
    private void openCamera(int width, int height) {

        Activity activity = getActivity();
        // Returns before the lock is taken, so this path needs no release.
        if (activity == null || activity.isFinishing()) return;
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Waits up to 2.5 seconds for the permit. On timeout it throws a plain
            // RuntimeException, which none of the catches below handle.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // Default is the second id, or the only one on a device with a single camera; the loop
            // then replaces it with the first id whose facing matches lensFacing.
            String[] cameraIds = manager.getCameraIdList();
            cameraId = cameraIds[cameraIds.length > 1 ? 1 : 0];
            for (String id : cameraIds) {
                // A camera with no LENS_FACING value makes this unboxing throw
                // NullPointerException, which is handled below.
                int lensFacingInt = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lensFacingInt == lensFacing) {
                    cameraId = id;
                    break;
                }
            }
            cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // SizeSelector prefers a near-16:9 size whose height is closest to 720, e.g. 1280x720
            // from 1920x1080, 1280x720 and 640x480. For null or empty input it returns null, and
            // previewSize.getWidth then throws into the NullPointerException catch.
            videoSize = SizeSelector.selectPreviewSize(map.getOutputSizes(MediaRecorder.class));
            previewSize = SizeSelector.selectPreviewSize(map.getOutputSizes(SurfaceTexture.class));
            PublicVals.setFaceSize(new Dimensions(previewSize.getWidth(), previewSize.getHeight()));
            int orientation = getResources().getConfiguration().orientation;
            boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Landscape keeps the width:height order; portrait swaps it, so a 1280x720 preview
            // gives the view a 720:1280 ratio.
            if (landscape) {
                textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
            } else {
                textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
            }
            if (cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) == 270) {
                sensorFlipped = true;
            }
            configureTransform(width, height);
            // The reader of an earlier open is closed before it is replaced.
            if (imageReader != null) {
                imageReader.close();
            }
            // YUV_420_888 frames at preview size, with at most three held at once. The listener
            // runs on backgroundHandler.
            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(),
                    ImageFormat.YUV_420_888,
                    3);
            imageReader.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler);
            // A null handler delivers cameraStateCallback on the calling thread's looper. The
            // permit stays taken until that callback fires.
            manager.openCamera(cameraId, cameraStateCallback, null);
        } catch (CameraAccessException e) {
            // Each failure after the lock was taken gives it back, so later opens and closes
            // do not wait for it.
            cameraOpenCloseLock.release();
            e.printStackTrace();
            errorListener.onCameraAccessError(e);
        } catch (NullPointerException e) {
            cameraOpenCloseLock.release();
            e.printStackTrace();
            errorListener.onNullPointerError(e);
        } catch (InterruptedException e) {
            e.printStackTrace();
            errorListener.onInterruptedError(e);
            throw new RuntimeException("Interrupted while trying to lock camera opening.");
        } catch (SecurityException exception) {
            // camera permission not granted
            cameraOpenCloseLock.release();
        }
    }

    // Creates the preview request and returns its target surfaces
    private List<Surface> createSurfaces() {
        // Needs cameraDevice and imageReader to be set, as they are when onOpened calls it.
        List<Surface> surfaces = new ArrayList<>();
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            assert texture != null;
            // Sizing the texture's buffer to previewSize makes the camera write frames of that
            // size rather than the view's size.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            Surface surface = new Surface(texture);
            surfaces.add(surface);

            // Each surface is both returned for the session and added as a target of the preview
            // request.
            previewRequestBuilder.addTarget(surface);
            Surface imageRenderSurface = imageReader.getSurface();
            surfaces.add(imageRenderSurface);
            previewRequestBuilder.addTarget(imageRenderSurface);
        } catch (CameraAccessException e) {
            // Only createCaptureRequest throws here, and it runs before any add, so on failure the
            // list comes back empty.
            e.printStackTrace();
            errorListener.onCameraAccessError(e);
        }
        return surfaces;
    }

    /**
     * Maps the preview buffer onto the view for the current display rotation. It does nothing
     * until textureView, previewSize and an activity all exist.
     */
    private void configureTransform(int width, int height) {
        Activity activity = getActivity();
        if (null == textureView || null == previewSize || null == activity) return;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0f, 0f, width, height);
        // The buffer rectangle takes the preview's height as its width and the preview's width as
        // its height.
        RectF bufferRect = new RectF(0f, 0f, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        // Only rotations of 90 and 270 get a transform. At 0 or 180 the identity matrix replaces
        // any earlier transform.
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger ratio is used so the buffer covers the view. A 1920x1080 view with a
            // 1280x720 preview gives max(1080/720, 1920/1280) = 1.5.
            float scale = Math.max((float) height / previewSize.getHeight(), (float) width / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 (1) gives -90 degrees and ROTATION_270 (3) gives +90 degrees.
            matrix.postRotate(90*(rotation-2), centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    /**
     * Each error callback only prints or logs and leaves the camera state as the caller left it.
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
        Log.e("Camera2Fragment", "Failed to configure camera");
    }
}
