/*
 * Result holder returned by the native mainFaceDetect; state starts at 0.
 */
package com.quadatix.spoofsdk;

public class FaceResults {
    public int state=0;
}
