/*
 * Declares static bindings to native code in the Present library. The static block loads that
 * library when the class first initializes, before any of these methods can run.
 */
package com.quadatix.spoofsdk;

public class FaceSDKNative {

    public static native int Init(String key);

    public static native int[] FaceDetect(byte[] image, int width, int height, int COLOR_SPACE);

    public static native FaceResults mainFaceDetect(byte[] image, int width, int height, int COLOR_SPACE, int centralX, int centralY, int radX, int radY, boolean IS_PORTRAIT, int FACE_MIN_SIZE, float centralX_ratio, float centralY_ratio);

    public static native String GnerateDynamicPassword(boolean encryptWithCustomKey);

    public static native int EncryptBytesBuffer(byte[] data, int len);

    public static native String EncryptWithCPassword(byte[] data, int len);

    public static native String DecryptData(String data);

    static {
        // Throws UnsatisfiedLinkError if the library cannot be found for this app.
        System.loadLibrary("Present");
    }
}
