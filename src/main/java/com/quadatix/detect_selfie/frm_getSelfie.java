/*
 * A portrait selfie screen: it shows the front camera preview under an oval face mask and takes
 * one still picture. onCreate checks camera permission and either calls setupCamera right away or
 * waits for onRequestPermissionsResult. setupCamera opens camera index 1, sets focus, records the
 * picture size and adds a CameraPreview. A tap on the selfie button takes the picture, and
 * pictureCallback scales it, turns it upright, stores it in PublicVals, then releases the camera
 * and calls finishAndNext. The back key and the back button take the same release path, and the
 * camera field going null makes later calls do nothing.
 */
package com.quadatix.detect_selfie;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quadatix.othertools.Dimensions;
import com.quadatix.othertools.PublicVals;
import com.quadatix.spoofsdk.FaceSDKNative;

import java.util.ArrayList;
import java.util.List;

public class frm_getSelfie extends Activity  {
    private HandlerThread handlerThread;
    private Handler handler;
    private Camera camera;
    /**
     * Set in setupCamera from the camera's picture size and read in pictureCallback to scale the
     * captured image.
     */
    static int pictureWidth = 0;
    static int pictureHeight = 0;
    private Dimensions screenSize;
    private Dimensions previewSize;
    private double ratio;
    private boolean permissionsGranted = false;
    private Activity activity;
    private CameraPreview preview;

    /**
     * Set by the mask drawing in onCreate to the oval's bounding box, in the mask view's pixels.
     */
    private Rect faceRect = null;
    private boolean overlayDrawn = false;
    private ImageView selfieImage;

    private ImageView logoView;

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera c) {
            // smallest divisor that brings the picture width down to 1000 px or less
            int ratio=1;
            for (; (pictureWidth / ratio) > 1000; ratio++) {}
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Example: a 4000x3000 picture gives ratio 4, since 4000/3 is still above 1000, so it
            // is scaled to 1000x750.
            bm = Bitmap.createScaledBitmap(bm, pictureWidth / ratio, pictureHeight / ratio, true);
            // A landscape result is turned -90 degrees so the stored selfie is always portrait.
            if (bm.getWidth() > bm.getHeight()) {
                Matrix m = new Matrix();
                m.preRotate(-90);
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            }
            // The bitmap is stored before releaseCamera, so it is in place when finishAndNext
            // runs.
            PublicVals.setFrameBitmap(bm);
            releaseCamera();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(PublicVals.getResourceId("layout", "activity_getselfie"));
        overlayDrawn = false;

        // Registered before anything else uses PublicVals, so later PublicVals calls can reach
        // this activity.
        PublicVals.setMainActivity(this);

        faceRect = null;

        logoView = this.findViewById(PublicVals.getResourceId("id", "imgLogo"));
        logoView.setBackground(PublicVals.getLogoDrawable(this));

        selfieImage = this.findViewById(PublicVals.getResourceId("id", "ALLImage"));

        List<String> permissionList = new ArrayList<>();
        String[] persmissions = null;
        boolean gotAllPermissions = false;

        final int REQUEST_PERMISSION_CODE = 101;

        permissionList.clear();
        // Only CAMERA is checked, so the list holds at most one permission.
        if (!hasPermission(Manifest.permission.CAMERA)) {
            permissionList.add(Manifest.permission.CAMERA);
        }

        if (permissionList.size() > 0) {
            persmissions = new String[permissionList.size()];
            for (int i = 0; i < permissionList.size(); i++) {
                persmissions[i] = permissionList.get(i);
            }
            // Request code 101 matches the case handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(frm_getSelfie.this
                    , persmissions
                    , REQUEST_PERMISSION_CODE);
        } else {
            gotAllPermissions = true;
        }

        // Without permission, setup is deferred to onRequestPermissionsResult. The face mask is
        // drawn either way.
        if (gotAllPermissions) {
            setupCamera(PublicVals.getApiToken());
        }

        // Posted through the view, so it runs once the view has been laid out and has a size.
        selfieImage.post(new Runnable() {
            @Override
            public void run() {
                // draw an oval face mask over the camera preview
                ImageView imageView = selfieImage;
                // The bitmap below is made at the view's own size, so FIT_XY draws it one to one.
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                Dimensions screenSize = new Dimensions(metrics.widthPixels, metrics.heightPixels);

                int width = imageView.getWidth();
                int height = imageView.getHeight();
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Example with a 1080 px wide screen and a 1080 px wide view: rx = 54*11 = 594 and
                // ry = 861.3. That gives l = 243, t = 123*4 = 492, r = 837 and b = 1353.
                float rx = (screenSize.width / 20) * 11;
                float ry = (float) (((screenSize.width / 20) * 11) * 1.45);
                // Centres the oval across the view's width, while its size comes from the screen
                // width.
                int l = (int) (width - rx) / 2;
                int t = (int) (ry / 7) * 4;
                int r = (int) (l + rx);
                int b = (int) (t + ry);
                faceRect = new Rect();
                faceRect.left = l;
                faceRect.top = t;
                faceRect.right = r;
                faceRect.bottom = b;
                Paint paint = new Paint();
                Canvas c = new Canvas(bmp);

                // The four-float drawOval exists only from API 21. On older devices the bitmap
                // stays fully transparent and no mask shows.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xFFFF0000);
                    // The oval is filled first so SRC_OUT can paint white only outside it, leaving
                    // a transparent hole where the face should go.
                    c.drawOval(l, t, r, b, paint);
                    c.drawColor(0xFFFFFFFF, PorterDuff.Mode.SRC_OUT);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(25);
                    paint.setColor(0xFF0000FF);

                    // The 25 px stroke is centred on an oval grown by 25 px on each side, so the
                    // blue ring sits about 12 px outside the hole's edge.
                    c.drawOval(l - 25, t - 25, r + 25, b + 25, paint);

                }
                imageView.setImageBitmap(bmp);
                overlayDrawn = true;

            }
        });

    }


    /////////////////////////////////////////////////////////////////////////
    ///////    S T A R T     C A M E R A    S E S S I O N     ////////////
    ////////////////////////////////////////////////////////////////////




    private static void initFaceSdk(String token) {
        // Init runs only while PublicVals is not marked finished, and only a return value of 0
        // marks it. Any other result leaves it unmarked, so the next setup tries again.
        if (!PublicVals.getFinished()) {
            if(PublicVals.getFinished() || FaceSDKNative.Init(token) == 0) {
                PublicVals.markFinished();
            }
        }
    }

    private void setupCamera(String token)
    {
        // Portrait is locked here so that the 90 degree preview rotation and the picture rotation
        // match the screen.
        this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity = frm_getSelfie.this;
        this.faceRect = null;
        initFaceSdk(token);

        // Clears any earlier selfie, so the next screen only finds a bitmap this session captured.
        PublicVals.setFrameBitmap(null);

        handlerThread = new HandlerThread("Examplesoft Selfie faceDetect");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        this.camera = openFrontCamera();
        // Without a front camera the screen closes, as back does.
        if (this.camera == null) {
            PublicVals.finishAndNext(this);
            return;
        }
        // These parameters are applied to the camera before the preview is created and started.
        Camera.Parameters cameraParam = this.camera.getParameters();
        Camera.Size s = cameraParam.getPreviewSize();
        List<String> FocusModes = cameraParam.getSupportedFocusModes();
        // Continuous video focus is preferred, then auto; if neither is supported the focus mode
        // stays unchanged.
        if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            cameraParam.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        else if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            cameraParam.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        // Read before setParameters, and kept static for pictureCallback.
        pictureWidth = cameraParam.getPictureSize().width;
        pictureHeight = cameraParam.getPictureSize().height;
        this.camera.setParameters(cameraParam);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int mainPaddingTop = metrics.heightPixels;
        int mainPaddingLeft = metrics.widthPixels;

        preview = new CameraPreview(this, camera, previewCallback);

        FrameLayout CamFL = this.findViewById(PublicVals.getResourceId("id", "selfiePreview"));
        CamFL.addView(preview);

        // The preview starts here before the surface exists; CameraPreview.surfaceChanged later
        // stops it and restarts it rotated, on its surface.
        camera.setPreviewCallback(previewCallback);
        camera.startPreview();

        screenSize = frm_getSelfie.getScreenSize(this);
        previewSize = getPreviewSize(camera);
        // Divides the first value from getScreenSize, the display height, by the preview width;
        // for example 1920 / 640 gives 3.0.
        ratio = (1.0 * screenSize.width / (previewSize.width * 1.0));
        frameIndex = 0;

    }

    private static Dimensions getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The display height is passed as the first argument and the width as the second.
        return new Dimensions(metrics.heightPixels, metrics.widthPixels);
    }



    private static Dimensions getPreviewSize(Camera camera) {
        Camera.Size s = camera.getParameters().getPreviewSize();
        return new Dimensions(s.width, s.height);

    }

    /////////////////////////////////////////////////////////////
    ////////////    B E G I N     C L O S E    C A M E R A    //////
    /////////////////////////////////////////////////////////

    private void releaseCamera() {
        // The camera becomes null after the first release, so back, the back button and the
        // picture callback lead to finishAndNext only once.
        if (camera != null) {
            this.releaseCameraAndPreview();

            PublicVals.finishAndNext(this);

        }

    }

    private void releaseCameraAndPreview() {
        if (camera != null) {
            // The frame callback is removed before release so no frame is delivered to a released
            // camera.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    // Leaving the screen another way (home, or the system ending it) releases the camera and the
    // handler thread.
    @Override
    protected void onDestroy() {
        releaseCameraAndPreview();
        if (handlerThread != null) {
            // quitSafely lets messages already due on the thread run before its looper stops.
            handlerThread.quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int iKey, KeyEvent event) {
        if (iKey == KeyEvent.KEYCODE_BACK)
        {

            // The camera is released and finishAndNext runs before the default back handling.
            releaseCamera();
        }
        return super.onKeyDown(iKey, event);
    }

    public void onClickCardBack(View view) {
        releaseCamera();

    }

    ////////////////////////////////////////////////////////////////
    /////// E N D     C L O S E    C A M E R A    /////////////
    ////////////////////////////////////////////////////////////////

    private static Camera openFrontCamera() {

        Camera camera = null;
        try {
            // Index 1 is taken as the front camera. Any failure, such as no camera at that index
            // or a camera already in use, ends up as null.
            camera = Camera.open(1);
        } catch (Exception e) {
        }
        return camera;
    }
    int frameIndex = 0;
    /**
     * Set on the camera both here and in CameraPreview; it ignores every frame.
     */
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
        }
    };
    int maskMargin = 20;

    public void onclick_Selfiewebsite(View view_self) {
        PublicVals.openWebsite(this);
    }


    public void onclick_Selfie(View view4Clicked) {
        // The result arrives asynchronously in pictureCallback. Without a camera there is nothing
        // to take, and the button takes one picture only.
        if (camera == null) {
            return;
        }
        view4Clicked.setEnabled(false);
        camera.takePicture(null, null, pictureCallback);
    }


///////////////////////////////////
///// c h e c k    P e r m i s s i o n
///////////////////////////////////////

    boolean previewStarted = false;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101: {
                // The value set here is overwritten by the unconditional recheck below.
                permissionsGranted = hasCameraPermission();
                break;
            }
        }
        // Permission is rechecked whatever the request code was. Denial closes the screen; no
        // camera was opened.
        permissionsGranted = hasCameraPermission();
        if (permissionsGranted) {
            setupCamera(PublicVals.getApiToken());
        } else {
            PublicVals.finishAndNext(this);
        }

    }

    ////////////////////////////////////////////////////////////////////
///// h a s    P e r m i s s i o n
////////////////////////////
    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(
                this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the same result as hasPermission for CAMERA: false when the permission is missing.
     */
    private boolean hasCameraPermission() {
        List<String> permissionList = new ArrayList<>();
        permissionList.clear();
        if (!hasPermission(Manifest.permission.CAMERA)) {
            permissionList.add(Manifest.permission.CAMERA);
        }
        if (permissionList.size() > 0) {
            return false;
        }
        return true;
    }
}
