/*
 * Runs a portrait camera screen that looks for faces in frames cropped to an on-screen focus band
 * and stores the captured images. Once the camera permission is confirmed, startFaceDetect opens
 * the camera and builds a CameraPreview. It also installs a preview callback that hands at most
 * one frame at a time to a background handler thread. That thread crops and rotates the frame,
 * runs the native face detector, and on the twentieth frame with a detection crops the largest
 * face, stores both bitmaps through PublicVals and stops the camera. stopCamera, releaseCamera,
 * runOnDetectThread and onDestroy share the activity's lock.
 */
package com.quadatix.detect_cardface;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quadatix.othertools.PublicVals;
import com.quadatix.othertools.Dimensions;
import com.quadatix.spoofsdk.FaceSDKNative;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class frmCameraCardScanner extends Activity {

    /**
     * Records whether the last tap in onclick_flash turned the torch on; startFaceDetect resets
     * it, and each tap flips it.
     */
    private boolean torchOn = false;
    /**
     * Set by startFaceDetect and nulled by releaseCamera; stopCamera and releaseCamera treat null
     * as already released, so a second call does nothing.
     */
    private Camera camera;
    Camera.PreviewCallback previewCallback;
    private CameraPreview preview;

    /**
     * handler stays null until startFaceDetect runs, so runOnDetectThread drops any work posted
     * before then.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    private Activity activity;
    private boolean initialized = false;

    /**
     * frameCount counts processed frames in which a face was found, not necessarily consecutive
     * ones; when it reaches framesPerCapture (20) a face is captured and the count starts over.
     */
    int frameCount = 0, framesPerCapture = 20;
    private int previewWidth;
    private int previewHeight;

    protected LinearLayout focusView;
    protected RelativeLayout wholeView;
    protected LinearLayout upperView;
    protected LinearLayout lowerView;

    private ImageView logoView;

    /**
     * Filled at the end of startFaceDetect; cropAndRotate divides on-screen lengths by scaleRatio
     * to turn them into preview-frame pixels.
     */
    private Dimensions screenSize;
    private Dimensions previewSize;
    private double scaleRatio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(PublicVals.getResourceId("layout", "camera_scanner"));

        logoView = findViewById(PublicVals.getResourceId("id", "imgLogo"));
        logoView.setBackground(PublicVals.getLogoDrawable(this));

        // When the camera permission is already held, detection starts now; otherwise a request is
        // made, and onRequestPermissionsResult starts detection once it is granted.
        if (ReQueryGlobalPermission()) {
            startFaceDetect(PublicVals.getApiToken());
        }
    }

    /**
     * Rebuilt by both permission checks; only the camera permission is ever added to it.
     */
    List<String> neededPermissions = new ArrayList<String>();
    static final int PermissionsRequestCode = 101;
    boolean permissionsGranted = false;

    /**
     * Runs the native SDK init until it succeeds. A result of 0 marks PublicVals finished, and
     * later calls then return at once. Any other result leaves it unmarked, so the next start
     * tries again.
     */
    private static void initSdk(String apiToken) {
        if (PublicVals.getFinished()) {
            return;
        }
        if (PublicVals.getFinished() || FaceSDKNative.Init(apiToken) == 0) {
            PublicVals.markFinished();
        }
    }

    /**
     * Sets up one detection session, from onCreate or after a permission grant; the argument goes
     * on to initSdk. The views are fetched before the callback is built because the callback's
     * work reads their heights.
     */
    private void startFaceDetect(final String workPath) {

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity = frmCameraCardScanner.this;

        initialized = false;
        torchOn = false;
        initSdk(workPath);
        // Clears any previously stored bitmaps before a new capture can be stored.
        PublicVals.setBitmaps(null, null);

        // Frames are processed on this separate looper thread, so cropping, the JPEG round trip
        // and native detection run off the thread that delivers preview frames.
        handlerThread = new HandlerThread("PeresentID FaceDetect");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        this.focusView = findViewById(PublicVals.getResourceId("id", "fucosview"));
        this.wholeView = findViewById(PublicVals.getResourceId("id", "wholeview"));
        this.upperView = findViewById(PublicVals.getResourceId("id", "upperview"));
        this.lowerView = findViewById(PublicVals.getResourceId("id", "lowerView"));

        // openCamera returns null when the camera cannot be opened; the screen then closes, as
        // back does.
        camera = openCamera();
        if (camera == null) {
            PublicVals.finishAndNext(this);
            return;
        }
        // Continuous video focus is requested, and the preview size read from the current
        // parameters is the frame size used for all later cropping.
        Camera.Parameters params = camera.getParameters();
        Camera.Size size = params.getPreviewSize();
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        camera.setParameters(params);

        // To know the preview size
        previewWidth = size.width;
        previewHeight = size.height;

        // To know the display size
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        previewCallback = new Camera.PreviewCallback() {
            // The processing flag is set when a frame is posted and cleared when its work ends, so
            // frames that arrive meanwhile are dropped rather than queued for work.
            public void onPreviewFrame(final byte[] data, final Camera camera) {
                if (processing) {
                    return;
                } else {
                    processing = true;
                }
                // The frame buffer is captured by the runnable and handled on the detect thread.
                runOnDetectThread(new Runnable() {
                    @Override
                    public void run() {
                        // These are the heights of the band above the focus box and of the focus
                        // box itself, in screen pixels; cropAndRotate turns them into the crop's
                        // starting column and its width in the unrotated frame.
                        int upperHeight = upperView.getHeight();
                        int focusHeight = focusView.getHeight();
                        Bitmap previewBmp = cropAndRotate(data, previewSize, upperHeight, focusHeight, scaleRatio);

                        // A null bitmap means the frame was too short or cropping failed;
                        // processing is cleared so the next frame can be taken.
                        if (null == previewBmp) {
                            System.gc();
                            processing = false;
                            return;
                        }

                        int previewWidth = previewBmp.getWidth();
                        int previewHeight = previewBmp.getHeight();

                        // The rotated bitmap's pixels are copied into a byte array sized to its
                        // byte count, then passed with the bitmap's width and height to the native
                        // detector.
                        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(previewBmp.getByteCount());
                        previewBmp.copyPixelsToBuffer(buffer);
                        byte[] rgba = buffer.array();

                        int[] detectData = FaceSDKNative.FaceDetect(rgba, previewWidth, previewHeight, 4);
                        // A null result from the detector drops the frame the same way as a failed
                        // crop.
                        if (detectData == null) {
                            System.gc();
                            processing = false;
                            return;
                        }

                        // Result layout: element 0 is the face count, then four ints per face give
                        // left, top, right and bottom in bitmap pixels; a length above 1 is taken
                        // as at least one face.
                        if (detectData.length > 1) {
                            if (previewBmp != null) {
                                frameCount++;

                                // Only the twentieth counted frame is captured; earlier ones just
                                // advance the counter.
                                if (frameCount == framesPerCapture) {

                                    // Pick the face with the largest area
                                    int facenum;
                                    facenum = detectData[0];
                                    int area = 0;
                                    int faceindex = -1;

                                    // The strict comparison keeps the first face when areas are
                                    // equal. For example, faces of 200x250 and 150x150 have areas
                                    // of 50000 and 22500, so index 0 wins.
                                    for (int i = 0; i < facenum; i++) {
                                        int faceleft = detectData[1 + 4 * i];
                                        int facetop = detectData[2 + 4 * i];
                                        int faceright = detectData[3 + 4 * i];
                                        int facebottom = detectData[4 + 4 * i];
                                        if (area < (faceright - faceleft) * (facebottom - facetop)) {
                                            area = (faceright - faceleft) * (facebottom - facetop);
                                            faceindex = i;
                                        }
                                    }

                                    int mLeft = detectData[1 + 4 * faceindex];
                                    int mTop = detectData[2 + 4 * faceindex];
                                    int mRight = detectData[3 + 4 * faceindex];
                                    int mBottom = detectData[4 + 4 * faceindex];

                                    Rect rect = new Rect(mLeft, mTop, mRight, mBottom);

                                    // Enlarge the face box by a margin, clamped to the bitmap
                                    Rect rectToUse = new Rect();
                                    // Each side moves out by 40 pixels and stops at the bitmap
                                    // edge. For example, face (100,150,300,400) in a 480x640
                                    // bitmap becomes (60,110,340,440), and face (20,10,460,600)
                                    // becomes (0,0,480,640).
                                    rectToUse.left = (rect.left - 40 >= 0) ? rect.left - 40 : 0;
                                    rectToUse.top = (rect.top - 40 >= 0) ? rect.top - 40 : 0;
                                    rectToUse.right = (rect.right + 40 <= previewBmp.getWidth()) ? rect.right + 40 : previewBmp.getWidth();
                                    rectToUse.bottom = (rect.bottom + 40 <= previewBmp.getHeight()) ? rect.bottom + 40 : previewBmp.getHeight();
                                    if (rectToUse.height() + rectToUse.top > previewBmp.getHeight()) {
                                        rectToUse.bottom = (previewBmp.getHeight() - (rectToUse.top + 5));
                                    }
                                    if (rectToUse.width() + rectToUse.left >  previewBmp.getWidth()) {
                                        rectToUse.right = (previewBmp.getWidth() - (rectToUse.left + 5));
                                    }
                                    if (rectToUse.right < 0) {
                                        rectToUse.right = 0;
                                    }

                                    // Cuts the enlarged rectangle out of the rotated frame;
                                    // previewBmp itself stays whole.
                                    Bitmap outbmp = Bitmap.createBitmap(previewBmp,rectToUse.left, rectToUse.top, rectToUse.width(), rectToUse.height());

                                    // Both the full frame and the face crop are stored, and then
                                    // stopCamera releases the camera and closes the screen,
                                    // running here on the detect thread.
                                    PublicVals.setBitmaps(previewBmp, outbmp);
                                    stopCamera();

                                    frameCount = 0;
                                }
                            }
                        }

                        // processing is cleared only after all work on this frame is done, which
                        // is what lets the callback accept the next frame.
                        System.gc();
                        processing = false;

                    }

                });
            }
        };

        // The preview view reattaches the same callback whenever its surface changes, so frames
        // keep arriving after the surface is rebuilt.
        preview = new CameraPreview(frmCameraCardScanner.this, camera, previewCallback);
        FrameLayout layout = findViewById(PublicVals.getResourceId("id", "camPreview"));
        layout.addView(preview);

        // The callback and preview are also started here directly; CameraPreview stops and
        // restarts the preview on the surface once that surface reports its size.
        camera.setPreviewCallback(previewCallback);
        camera.startPreview();

        screenSize = getScreenSize(frmCameraCardScanner.this);
        previewSize = getPreviewSize(camera);

        // For example, with screenSize.width 1920 and previewSize.width 1280, scaleRatio is 1.5.
        scaleRatio = screenSize.width * 1.0 / (previewSize.width * 1.0);
        frameCount = 0;
    }

    /**
     * Volatile because the preview callback reads and sets it, while the detect thread clears it.
     */
    volatile boolean processing = false;

    private static Dimensions getScreenSize(Activity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        // Height is passed first here, while getPreviewSize passes width first.
        return new Dimensions(displayHeight, displayWidth);
    }

    /**
     * Width, then height, of the camera's current preview size, which are the dimensions of every
     * frame handed to cropAndRotate.
     */
    private static Dimensions getPreviewSize(Camera camera) {
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        return new Dimensions(previewSize.width, previewSize.height);
    }

    /**
     * The null check makes repeated calls harmless, so finishing happens only once, and only if a
     * camera is open; calls from the detect thread and the UI thread take turns. The callback is
     * cleared before release so no further frames reach a released camera.
     */
    private synchronized void stopCamera() {
        if (camera != null) {
            releaseCamera();
            PublicVals.finishAndNext(frmCameraCardScanner.this);
        }
    }

    /**
     * Shared by stopCamera and onDestroy; unlike stopCamera, it does not close the screen.
     */
    private synchronized void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    // Leaving the screen another way (home, or the system ending it) releases the camera and the
    // detect thread.
    @Override
    protected synchronized void onDestroy() {
        releaseCamera();
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        super.onDestroy();
    }

    /**
     * Back goes through stopCamera, so the camera is released and PublicVals decides what comes
     * next before the default key handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopCamera();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Click handler that ends the scan by the same path as the back key.
     */
    public void onClickCardBack(View v) {
        stopCamera();
    }

    /**
     * Opens the default camera; any exception is swallowed and reported as null, which is also
     * what comes back when Camera.open itself returns null.
     */
    private static Camera openCamera() {
        Camera camera = null;
        try {
            camera = Camera.open();
        } catch (Exception e) {

        }

        return camera;
    }

    /**
     * Crops an NV21 frame to a full-height band of columns, then rotates it 90 degrees; left and
     * top are screen pixels that are divided by viewScale to give the band's first column and its
     * width. For example, viewScale 1.5, left 300 and top 600 in a 1280x720 frame give columns 200
     * to 600 over all 720 rows, which rotate into a 720x400 bitmap.
     */
    private static Bitmap cropAndRotate(byte[] byteData, Dimensions size, int left, int top, double viewScale) {
        Bitmap bitmap = null;
        // Frames of 10 bytes or fewer are rejected before any decoding.
        if (byteData == null || byteData.length <= 10) {
            return null;
        }

        try {
            int newLeft = (int) (left / viewScale);
            int newTop = 0;
            int newWidth = (int) ((top * 1.0) / (viewScale * 1.0));
            int newHeight = size.height;

            // A band that runs past the right edge is pulled back, with both its left edge and its
            // width reduced by the overshoot plus one.
            if (newLeft + newWidth > size.width) {
                int offset = (newLeft + newWidth) - size.width + 1;
                newLeft -= offset;
                newWidth -= offset;
            }

            // The crop goes through a quality-100 JPEG and back, because YuvImage only outputs
            // JPEG; the decoded bitmap is then rotated.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            YuvImage yuv = new YuvImage(byteData, ImageFormat.NV21, size.width, size.height, null);
            yuv.compressToJpeg(new Rect(newLeft, newTop, newLeft + newWidth, newTop + newHeight), 100, baos);
            byte[] temp = baos.toByteArray();
            if (temp == null || temp.length <= 0) {
                return null;
            }

            Bitmap mBmp = BitmapFactory.decodeByteArray(temp, 0, temp.length);
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            bitmap = Bitmap.createBitmap(mBmp, 0, 0, mBmp.getWidth(), mBmp.getHeight(), matrix, false);
        } catch (Exception ex) {
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Synchronized with stopCamera and onDestroy, so posting never overlaps release; once
     * handlerThread has quit, a posted runnable is not run.
     */
    protected final synchronized void runOnDetectThread(Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }

    public void onclick_Cardwebsite(View v) {
        PublicVals.openWebsite(this);
    }

    /**
     * Each tap switches the torch on or off, but only if the device reports a camera flash. A
     * missing flashlight permission is requested, but the request is asynchronous, so the toggle
     * below runs straight away.
     */
    public void onclick_flash(View v) {
        // Check if device supports Camera & Camera Flash
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

            String[] perms = new String[1];
            perms[0] = Manifest.permission.FLASHLIGHT;
            // Check for permission - if not granted, request it
            if (!hasPermission(perms[0])) {
                ActivityCompat.requestPermissions(this, perms, 500);
                hasPermission(perms[0]);
            }
            // torchOn is the only record of the torch's state; the parameters are read fresh, the
            // flash mode is changed, and they are written back.
            Camera.Parameters camparams = camera.getParameters();
            if (!torchOn) {
                camparams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                torchOn = true;
            } else {
                camparams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                torchOn = false;
            }
            camera.setParameters(camparams);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The permission state is recomputed whatever the request code is. A denial closes the
        // screen, and a grant starts detection.
        switch (requestCode) {
            case PermissionsRequestCode: {
                permissionsGranted = hasAllPermissions();
            }
            break;
        }
        permissionsGranted = hasAllPermissions();
        if (!permissionsGranted) {
            // No camera was opened, so the screen closes here.
            PublicVals.finishAndNext(this);
        } else {
            startFaceDetect(PublicVals.getApiToken());
        }
    }

    private boolean hasPermission(String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the camera permission is held, and refills neededPermissions as a
     * side effect.
     */
    private boolean hasAllPermissions() {
        neededPermissions.clear();
        if (!hasPermission(Manifest.permission.CAMERA)) {
            neededPermissions.add(Manifest.permission.CAMERA);
        }
        if (neededPermissions.size() > 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * If the camera permission is missing, it is requested under PermissionsRequestCode and false
     * is returned; true is returned only when nothing had to be requested.
     */
    private boolean ReQueryGlobalPermission() {
        boolean result = false;
        // Check for the required permissions and request any that are missing
        neededPermissions.clear();
        if (!hasPermission(Manifest.permission.CAMERA)) {
            neededPermissions.add(Manifest.permission.CAMERA);
        }

        if (neededPermissions.size() > 0) {
            // The list is copied into an array because requestPermissions takes a String array.
            String[] strperms = new String[neededPermissions.size()];
            for (int cc = 0; cc < neededPermissions.size(); cc++) {
                strperms[cc] = neededPermissions.get(cc);
            }
            ActivityCompat.requestPermissions(this, strperms, PermissionsRequestCode);

        } else {
            result = true;
        }

        return result;
    }

}
