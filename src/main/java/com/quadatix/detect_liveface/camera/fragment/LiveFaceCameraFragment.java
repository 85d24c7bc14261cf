/*
 * Hosts the camera screen on top of Camera1Fragment. onCreateView inflates the layout found by
 * name through PublicVals. It registers this fragment with PublicVals and passes the root view and
 * activity to LivenessDetector.initView. getTextureViewId gives the base class the id of the view
 * named cameraView. The static startCameraSession stores the current time and sets the
 * face-matched flag in PublicVals.
 */
package com.quadatix.detect_liveface.camera.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.quadatix.detect_liveface.LivenessDetector;
import com.quadatix.othertools.PublicVals;

public final class LiveFaceCameraFragment extends Camera1Fragment implements CameraErrorListener {
    private View rootView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission message is set after super.onCreate so the base class setup runs first.
        super.permissionMessage = "Hey man, we need to use your camera please!";
    }

    @Nullable public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layouts and ids are looked up by name at runtime, so a missing fragment_main resource is
        // only found when this runs.
        View view = inflater.inflate(PublicVals.getResourceId("layout", "fragment_main"), container, false);
        this.rootView = view;
        // The fragment is registered before LivenessDetector.initView runs, so that call can
        // already reach it through PublicVals.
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
        // Stores the session start time first, then sets the face-matched flag to true.
        PublicVals.setTimestamp(System.currentTimeMillis());
        PublicVals.setFaceMatched(true);
    }
}
