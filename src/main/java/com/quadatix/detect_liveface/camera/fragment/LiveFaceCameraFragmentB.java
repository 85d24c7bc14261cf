/*
 * Same screen as LiveFaceCameraFragment, built on Camera2Fragment instead of Camera1Fragment. It
 * inflates the fragment_main layout by name and registers itself with PublicVals. It passes the
 * root view and activity to LivenessDetector.initView and names cameraView as the texture view.
 * startCameraSession records the current time and sets the face-matched flag.
 */
package com.quadatix.detect_liveface.camera.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.quadatix.detect_liveface.LivenessDetector;
import com.quadatix.othertools.PublicVals;

public final class LiveFaceCameraFragmentB extends Camera2Fragment implements CameraErrorListener {
    private View rootView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned only after the base class onCreate has run.
        super.permissionMessage = "Hey man, we need to use your camera please!";
    }

    @Nullable public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(PublicVals.getResourceId("layout", "fragment_main"), container, false);
        this.rootView = view;
        // Registration comes before initView so the detector can reach this fragment through
        // PublicVals.
        PublicVals.setFragment(this);
        LivenessDetector.initView(this.rootView, this.getActivity());
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public final int getTextureViewId() {
        return PublicVals.getResourceId("id", "cameraView");
    }



    public static void startCameraSession() {
        // The timestamp and the true match flag are written together as the start of a session.
        PublicVals.setTimestamp(System.currentTimeMillis());
        PublicVals.setFaceMatched(true);
    }
}
