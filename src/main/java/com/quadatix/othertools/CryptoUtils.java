/*
 * Passes data to the native encryption routines. Byte arrays go to EncryptBytesBuffer, and strings
 * go to EncryptWithCPassword, including a JSON description of a file that carries the stored
 * password.
 */
package com.quadatix.othertools;

import com.quadatix.spoofsdk.FaceSDKNative;

import org.json.JSONObject;

public final class CryptoUtils {

    public static byte[] encryptBytes(byte[] source) {
        // The native call receives a clone, so the caller's own array is never the one passed in.
        byte[] output = source.clone();
        FaceSDKNative.EncryptBytesBuffer(output, output.length);
        return output;
    }

    public static String encryptFileInfo(String fileType, String fileName) {
        String result = "";
        try {
            JSONObject payload = new JSONObject();
            payload.put("FileName", fileName);
            payload.put("FileType", fileType);
            // PublicVals.setPassword must have run first, because the password travels inside the
            // encrypted payload.
            payload.put("Password", PublicVals.getPassword());
            // Encrypted by its byte count, as encryptString does, so that non-ASCII names are
            // encrypted whole. Errors yield "".
            result = encryptString(payload.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String encryptString(String value) {
        byte[] data = value.getBytes();
        return FaceSDKNative.EncryptWithCPassword(data, data.length);
    }
}
