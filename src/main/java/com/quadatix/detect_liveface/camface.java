/*
 * Hosts the live-face camera screen. onCreate registers the activity with PublicVals and asks for
 * any missing storage, camera and internet permissions; the camera fragment is added once all are
 * held, at once or from onRequestPermissionsResult. PublicVals.getRawFrames selects
 * LiveFaceCameraFragment or LiveFaceCameraFragmentB, and the start handler hands that fragment to
 * PublicVals before LivenessDetector.prepareDetection. Closing, going back and leaving the app all
 * end in releaseResources, which stops the preview, resets shared state and calls finishAndNext.
 */
package com.quadatix.detect_liveface;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quadatix.detect_liveface.camera.fragment.LiveFaceCameraFragment;
import com.quadatix.detect_liveface.camera.fragment.LiveFaceCameraFragmentB;
import com.quadatix.othertools.LocalizedStrings;
import com.quadatix.othertools.PublicVals;

import java.util.ArrayList;
import java.util.List;

public class camface extends AppCompatActivity {

    private LiveFaceCameraFragment faceFragment = null;
    private LiveFaceCameraFragmentB livenessFragment = null;
    private boolean permissionsGranted = false;
    private Bundle savedState;
    private float maxSize = 240.0F;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests hardware-accelerated drawing for this window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(PublicVals.getResourceId("layout", "activity_camface"));
        // Registered before the permission check; the overlay's touch handler reaches this
        // activity through getCamFace.
        PublicVals.setCamFace(this);

        savedState = savedInstanceState;
        boolean allPermissionsGranted = false;
        List<String> neededPermissions = new ArrayList<>();
        neededPermissions.clear();
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            neededPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!hasPermission(Manifest.permission.CAMERA)) {
            neededPermissions.add(Manifest.permission.CAMERA);
        }
        if (!hasPermission(Manifest.permission.INTERNET)) {
            neededPermissions.add(Manifest.permission.INTERNET);
        }
        if (neededPermissions.size() > 0) {
            String[] permissions = new String[neededPermissions.size()];
            for (int i = 0; i < neededPermissions.size(); i++) {
                permissions[i] = neededPermissions.get(i);
            }
            // Code 101; once a request is made, the fragment is built only from the result
            // callback.
            ActivityCompat.requestPermissions(this, permissions, 101);
        } else {
            allPermissionsGranted = true;
        }
        if (allPermissionsGranted) {
            initFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initFragment() {

        PublicVals.setCurrentActivity(this);

        // Set before the fragment exists, so the overlay has a message for its first text draw.
        PublicVals.setGuideMessage(LocalizedStrings.getString("KeyMessagestart"));

        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // After recreation the fragment manager restores the existing fragment, so a second one is
        // not added; the restored one is taken up instead.
        if (savedState == null) {
            if (!PublicVals.getRawFrames()) {
                faceFragment = new LiveFaceCameraFragment();
                getSupportFragmentManager().beginTransaction().add(PublicVals.getResourceId("id", "container"), faceFragment).commit();
            } else {
                livenessFragment = new LiveFaceCameraFragmentB();
                getSupportFragmentManager().beginTransaction().add(PublicVals.getResourceId("id", "container"), livenessFragment).commit();
            }
        } else if (!PublicVals.getRawFrames()) {
            // The cast assumes getRawFrames answers as it did when the fragment was first added.
            faceFragment = (LiveFaceCameraFragment) getSupportFragmentManager().findFragmentById(PublicVals.getResourceId("id", "container"));
        } else {
            livenessFragment = (LiveFaceCameraFragmentB) getSupportFragmentManager().findFragmentById(PublicVals.getResourceId("id", "container"));
        }

    }

    /**
     * The button is hidden and greyed first. In raw-frame mode a press with capture already on
     * only calls restartPreview(false); otherwise capture is switched on, detection prepared and
     * the start time recorded.
     */
    public void onclick_FragStart(View view) {
        PublicVals.getActionButton().setVisibility(View.INVISIBLE);
        PublicVals.getActionButton().setBackgroundColor(Color.GRAY);
        if (!PublicVals.getRawFrames()) {
            PublicVals.setFragment(faceFragment);
            LivenessDetector.prepareDetection();
        } else {
            PublicVals.setFragment(livenessFragment);
            if (livenessFragment.frameCaptureEnabled == true) {
                livenessFragment.restartPreview(false);
            } else {
                try {
                    livenessFragment.frameCaptureEnabled = true;

                    LivenessDetector.prepareDetection();

                    PublicVals.setTimestamp(System.currentTimeMillis());

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Either fragment field may be set, so both are handled; references are cleared and shared
     * state reset before finishAndNext moves on.
     */
    private void releaseResources() {
        if (faceFragment != null) {
            faceFragment.stopPreview();
        }
        if (livenessFragment != null) {
            livenessFragment.restartPreview(true);
        }
        faceFragment = null;
        livenessFragment = null;
        PublicVals.resetState();
        PublicVals.finishAndNext(this);
    }

    public void onclick_Fragclose(View view) {
        releaseResources();
    }

    @Override
    public void onBackPressed() {
        releaseResources();
    }

    @Override
    public void onUserLeaveHint() {
        // Pressing Home or switching away ends the session the same way as closing.
        releaseResources();
    }

    public void onclick_Livewebsite(View view) {
        PublicVals.openWebsite(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101:
                this.permissionsGranted = checkPermissions();
                break;
        }
        // The outcome is re-read from the current grants, whatever the request code or
        // grantResults hold.
        this.permissionsGranted = checkPermissions();
        if (this.permissionsGranted) {
            initFragment();
        } else {
            // Any permission still denied ends the activity without a fragment.
            PublicVals.finishAndNext(this);
        }
    }

    private boolean hasPermission(String permission) {
        int ret = ContextCompat.checkSelfPermission(this, permission);
        if (ret == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * True only when the same three permissions onCreate checks are all granted.
     */
    private boolean checkPermissions() {
        List<String> neededPermissions = new ArrayList<>();
        neededPermissions.clear();
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            neededPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!hasPermission(Manifest.permission.CAMERA)) {
            neededPermissions.add(Manifest.permission.CAMERA);
        }
        if (!hasPermission(Manifest.permission.INTERNET)) {
            neededPermissions.add(Manifest.permission.INTERNET);
        }
        if (neededPermissions.size() > 0) {
            return false;
        }
        return true;
    }
}
