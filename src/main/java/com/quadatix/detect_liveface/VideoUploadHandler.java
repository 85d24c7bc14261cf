/*
 * Handles the spoof-check server's JSON reply to an uploaded video: the reply's data string is
 * decrypted into a second JSON object whose fields decide the face result. A readable summary is
 * stored with PublicVals.setPendingText before each dispatch, and parse errors take the same path
 * as network failures.
 */
package com.quadatix.detect_liveface;

import com.quadatix.othertools.PublicVals;
import com.quadatix.spoofsdk.FaceSDKNative;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every parsed server response sends SEND_SUCCESS and a face result through the dispatcher. An
 * upload failure, or a reply that does not parse, sends SEND_ERROR with Fail.
 */
final class VideoUploadHandler extends JsonHttpResponseHandler {
    final ResultDispatcher dispatcher;


    VideoUploadHandler(ResultDispatcher resultDispatcher) {
        super();
        dispatcher = resultDispatcher;
    }

    @Override
    public final void onStart() {
        super.onStart();

    }

    /**
     * Nothing runs when the request ends; each outcome is dispatched from the success or failure
     * callbacks.
     */
    public final void onFinish() {

    }

    public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
            String decrypted = FaceSDKNative.DecryptData(response.getString("data"));
            JSONObject jsonObject = new JSONObject(decrypted);
            // A server-side error wins over the face fields, which are then not read; its code and
            // message go into the summary.
            if (jsonObject.getBoolean("hasError")) {
                PublicVals.setPendingText("!!!!!!!!!!!!!! HasError(" + String.valueOf(jsonObject.getInt("statusCode")) + "):" + jsonObject.getString("statusMessage") + "  !!!!!!!!!!!!!!");
                dispatcher.dispatchResult(PublicVals.enmliveness_Result.SEND_SUCCESS, PublicVals.enmFaceResult.Fail);
                return;
            }
            JSONObject data = jsonObject.getJSONObject("data");
            // Face presence is checked before the spoof flags, so they are read only when a face
            // was found.
            if (!data.getBoolean("isFaceFound")) {
                PublicVals.setPendingText("!!!!!!!!!! Face Not Found !!!!!!!!!!");
                dispatcher.dispatchResult(PublicVals.enmliveness_Result.SEND_SUCCESS, PublicVals.enmFaceResult.FaceNotFind);
            } else if (data.getBoolean("isSpoof")) {
                // A missing field throws before the summary is stored, ending in the failure path.
                PublicVals.setPendingText("!!! SPOOF !!!\nisDASpoof: " + (data.getBoolean("isDASpoof") ? "Spoof" : "Real") + "\nisIQAJSpoof: " + (data.getBoolean("isIQAJSpoof") ? "Spoof" : "Real") + "\nisIQAPSpoof: " + (data.getBoolean("isIQAPSpoof") ? "Spoof" : "Real") + "\nisPrinted: " + (data.getBoolean("isPrinted") ? "Spoof" : "Real") + "\nscoreDA: " + String.valueOf(data.getDouble("scoreDA")));
                dispatcher.dispatchResult(PublicVals.enmliveness_Result.SEND_SUCCESS, PublicVals.enmFaceResult.Fail);
            } else {
                PublicVals.setPendingText("*** REAL ***\nscoreDA: " + String.valueOf(data.getDouble("scoreDA")));
                dispatcher.dispatchResult(PublicVals.enmliveness_Result.SEND_SUCCESS, PublicVals.enmFaceResult.Success);
            }
        } catch (JSONException e) {
            // A reply that lacks a field or does not decrypt to JSON is reported as a send error.
            e.printStackTrace();
            // The status passed on is the successful HTTP one, so the summary then shows, e.g.,
            // statusCode:200.
            onFailure(statusCode, headers, e, (JSONObject) null);
        }
    }

    // An error page whose body is not JSON arrives here, and is reported as the JSON one is.
    @Override
    public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }

    public final void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        PublicVals.setPendingText("Video Not Send!!!!!!!\nstatusCode:" + String.valueOf(statusCode));
        dispatcher.dispatchResult(PublicVals.enmliveness_Result.SEND_ERROR, PublicVals.enmFaceResult.Fail);
    }
}
