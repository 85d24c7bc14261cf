/*
 * Uploads the recorded video: bytes from readFileAndDelete at the path PublicVals holds are
 * encrypted with CryptoUtils and posted as a multipart file, with encrypted file info, to the
 * spoof-check URL, and VideoUploadHandler receives the reply. An exception thrown here is reported
 * at once through the dispatcher.
 */
package com.quadatix.detect_liveface;

import com.quadatix.othertools.ApiClient;
import com.quadatix.othertools.CryptoUtils;
import com.quadatix.othertools.PublicVals;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;

final class VideoUploadTask implements Runnable {
    final ResultDispatcher dispatcher;

    VideoUploadTask(ResultDispatcher resultDispatcher) {
        this.dispatcher = resultDispatcher;
    }

    @Override
    public final void run() {
        String path = PublicVals.getVideoFilePath();
        try {
            byte[] fileBytes = PublicVals.readFileAndDelete(path);
            byte[] encrypted = CryptoUtils.encryptBytes(fileBytes);
            RequestParams params = new RequestParams();
            // The part name is fixed; the real file name travels only inside the encrypted data
            // field.
            params.put("file", new ByteArrayInputStream(encrypted), "xxx.mp4");
            params.put("data", CryptoUtils.encryptFileInfo("mp4", PublicVals.getVideoFileName()));
            ApiClient.postRequest(ApiClient.getCheckSpoofUrl(), "", params, new VideoUploadHandler(dispatcher));
        } catch (Exception e) {
            // A video that cannot be read, encrypted or posted is reported as a send error.
            e.printStackTrace();
            PublicVals.setPendingText("Video Not Send!!!!!!!\n" + e.getMessage());
            dispatcher.dispatchResult(PublicVals.enmliveness_Result.SEND_ERROR, PublicVals.enmFaceResult.Fail);
        }
    }
}
