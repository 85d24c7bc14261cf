/*
 * Carries an activity, a listener and state flags; dispatchResult forwards each liveness and face
 * result to the listener, which must be set first, while its own onGetResult does nothing.
 */
package com.quadatix.detect_liveface;

import android.app.Activity;

import com.quadatix.othertools.PublicVals;

public final class ResultDispatcher implements FaceResultCallback {
    public Activity activity;
    public FaceResultCallback listener;
    public boolean checked;
    public boolean delayResult;
    public boolean initialized = false;

    final void dispatchResult(PublicVals.enmliveness_Result livenessResult, PublicVals.enmFaceResult result) {
        listener.onGetResult(livenessResult, result);
    }

    @Override
    public final void onGetResult(PublicVals.enmliveness_Result livenessResult, PublicVals.enmFaceResult result) {}
}
