/*
 * Handles the JSON reply to a sentence request: decrypts its data and sysID fields, checks the
 * decoded status, then stores the sentence Id and body through PublicVals; error replies and
 * failed requests store a pending error text instead.
 */
package com.quadatix.detect_voice;

import com.quadatix.othertools.PublicVals;
import com.quadatix.spoofsdk.FaceSDKNative;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public final class SentencesResponseHandler extends JsonHttpResponseHandler {
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers,
			JSONObject response) {

		try {
			String resp = response.getString("data");
			String id = response.getString("sysID");
			resp = FaceSDKNative.DecryptData(resp);
			id = FaceSDKNative.DecryptData(id);
			JSONObject decode = new JSONObject(resp);
			// A reply with hasError true or any status other than 200 stores its status and
			// message as pending text and sets no sentence.
			if (decode.getBoolean("hasError")
					|| decode.getInt("statusCode") != 200) {
				PublicVals.setPendingText("!!!!!!!!!!!!!! GetSentence HasError("
						+ String.valueOf(decode.getInt("statusCode")) +

						"):" + decode.getString("statusMessage")
						+ "  !!!!!!!!!!!!!!");
				return;
			}
			decode = decode.getJSONObject("data");
			PublicVals.setSentence(decode.getString("Id"),
					decode.getString("SentenceBody"));
		} catch (JSONException w) {
			// Missing keys or malformed JSON only print a trace; nothing is stored.
			w.printStackTrace();
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			java.lang.Throwable e, org.json.JSONObject response) {
		PublicVals.setPendingText("GetSentence Errore !!!!!!!"
				+ "\n" + "statusCode: "
				+ String.valueOf(statusCode));
	}

	@Override
	public void onFinish() {
	}
}
