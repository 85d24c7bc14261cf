/*
 * Builds server endpoint URLs from the base URL held in PublicVals and sends form POSTs through
 * one shared asynchronous client. Because the client is static, the timeouts set in postRequest
 * also apply to every later request made through getHttpClient.
 */
package com.quadatix.othertools;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public final class ApiClient {

    private static AsyncHttpClient httpClient = new AsyncHttpClient();

    public static void postRequest(String baseUrl, String endpoint,
                                    RequestParams params,
                                    AsyncHttpResponseHandler handler) {
        // The URL is plain concatenation, so baseUrl needs its own trailing separator: "srv/" plus
        // "x" gives "srv/x", while "srv" plus "x" gives "srvx".
        String url = baseUrl + endpoint;
        // Sets 50000 ms for both connecting and waiting for the response.
        httpClient.setConnectTimeout(50000);
        httpClient.setResponseTimeout(50000);
        httpClient.post(url, params, handler);
    }

    public static String getCheckSpoofUrl() {
        return PublicVals.getServerUrl() + "checkingSpoof";
    }

    public static String getSentencesUrl() {
        return PublicVals.getServerUrl() + "Sentences";
    }

    public static AsyncHttpClient getHttpClient() {
        return httpClient;
    }

    public static String getRegisterUserUrl() {
        return PublicVals.getServerUrl() + "registerUser";
    }

    public static String getVerifyFacesUrl() {
        return PublicVals.getServerUrl() + "verifyFaces";
    }
}
