package com.quadatix.detect_liveface;

import com.quadatix.othertools.PublicVals;

/**
 * Receives the result of a liveness check.
 */
public interface FaceResultCallback {
    /**
     * Handles the result of a liveness check.
     * @param livenessResult the final liveness result
     * @param detail the detailed face detection result
     */
    void onGetResult(PublicVals.enmliveness_Result livenessResult, PublicVals.enmFaceResult detail);
}
