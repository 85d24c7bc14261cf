/*
 * Runs a camera liveness check frame by frame and reports its outcome, keeping all progress in
 * static fields and in the shared PublicVals state. initView binds the screen's views and picks a
 * random action. prepareDetection arms detection. Each onPreviewFrame call posts the frame to the
 * main thread, where it is converted to a bitmap, passed to native face detection, counted and
 * turned into a guide message. Accepted frames are added to the video recorder. The record state
 * moves from First to mid, and once enough frames are gathered (or on timeout or missing faces)
 * finishDetection stops the camera and hands the result to the dispatcher. resetState and restart
 * clear the counters for another attempt.
 */
package com.quadatix.detect_liveface;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadatix.detect_liveface.camera.fragment.LiveFaceCameraFragment;
import com.quadatix.detect_liveface.camera.fragment.LiveFaceCameraFragmentB;
import com.quadatix.othertools.FrameConverter;
import com.quadatix.othertools.LocalizedStrings;
import com.quadatix.othertools.PublicVals;
import com.quadatix.spoofsdk.FaceSDKNative;

import java.nio.ByteBuffer;

/**
 * Checks each liveness frame and reports the result.
 */
public final class LivenessDetector
{
    /**
     * Views found by the last initView call; each is also stored in PublicVals so other code
     * reaches the same instances.
     */
    private static TextView hintText;
    private static Button sendButton;
    private static LinearLayout ovalSurface;
    private static ImageView whiteBackground;
    private static RelativeLayout allView;

    /**
     * Per-attempt outcome counters filled by onPreviewFrame; checkFaceNotFound and the
     * record-state transitions read them, and resetState zeroes all but frameAddCount.
     */
    private static int gazeErrorCount = 0;
    private static int posErrorCount = 0;
    private static int faceNotFindCount = 0;
    private static int faceNotInRectCount = 0;
    private static int frameTotal = 0;
    private static int successCount = 0;
    private static int frameAddCount = 0;
    public static int sequenceIndex = 0;
    public static int configLevel;
    /**
     * Busy flag: while a posted frame is being processed, any new preview frame is dropped instead
     * of queued.
     */
    private static boolean analyzing = false;
    private static Videorec videoRecorder = null;
    /**
     * Set on the first processed frame and not cleared by resetState, so the recorder's Init runs
     * once after class load.
     */
    private static boolean encoderInitialized = false;
    /**
     * Guards finishDetection so that only the first call of an attempt reports; initView clears it
     * for the next attempt.
     */
    private static boolean resultReported = false;

    /**
     * Must run before frames are processed: onPreviewFrame skips its work unless PublicVals
     * reports detecting.
     */
    public static void prepareDetection() {
        PublicVals.setFaceMatched(false);
        PublicVals.setDetecting(true);
    }

    /**
     * Either an earlier finish or a zero return from the native Init marks the session finished.
     */
    public static void initFaceSdk() {
        if (PublicVals.getFinished() || FaceSDKNative.Init(PublicVals.getApiToken()) == 0) {
            PublicVals.markFinished();
        }
    }

    public static void initView(View rootView, Activity hostActivity) {
        // The recorder is created once and reused across attempts; only the per-attempt flags
        // below are reset here.
        if (videoRecorder == null) {
            videoRecorder = new Videorec();
        }
        analyzing = false;
        resultReported = false;
        frameAddCount = 0;
        // A random digit picks the action: 5 to 9 pick smile or a move, any other digit zoom.
        int actionValue = PublicVals.randomDigit();
        switch (actionValue) {
            case 5:
                PublicVals.setVideoState(PublicVals.FaceVideoState.fvsSmile);
                break;
            case 6:
                PublicVals.setVideoState(PublicVals.FaceVideoState.fvsMoveUP);
                break;
            case 7:
                PublicVals.setVideoState(PublicVals.FaceVideoState.fvsMoveDown);
                break;
            case 8:
                PublicVals.setVideoState(PublicVals.FaceVideoState.fvsMoveLeft);
                break;
            case 9:
                PublicVals.setVideoState(PublicVals.FaceVideoState.fvsMoveRight);
                break;
            default:
                PublicVals.setVideoState(PublicVals.FaceVideoState.fvsZoom);
                break;
        }
        // Views are looked up by resource name through getResourceId rather than by generated ids.
        allView = rootView.findViewById(PublicVals.getResourceId("id", "AllView"));
        PublicVals.setCameraLayout(allView);
        hintText = rootView.findViewById(PublicVals.getResourceId("id", "hinttext"));
        PublicVals.setMessageView(hintText);
        sendButton = rootView.findViewById(PublicVals.getResourceId("id", "EditSendButton"));
        PublicVals.setActionButton(sendButton);
        sendButton.setTextColor(PublicVals.getButtonTextColor());
        ovalSurface = rootView.findViewById(PublicVals.getResourceId("id", "OvalSurface"));
        PublicVals.setOverlayLayout(ovalSurface);
        whiteBackground = rootView.findViewById(PublicVals.getResourceId("id", "ImgWhiteBackgroung"));
        PublicVals.setFaceImage(whiteBackground);
        // The oval overlay is drawn over the camera layout, which is made fully transparent so the
        // preview shows through.
        FaceOverlayView overlayView = new FaceOverlayView(hostActivity);
        PublicVals.getOverlayLayout().addView(overlayView);
        PublicVals.getOverlayLayout().setBackgroundColor(0x00000000);
        PublicVals.setOvalOverlay(overlayView);
    }

    /**
     * frameAddCount and resultReported are not cleared here; initView resets them, so a new
     * attempt needs both calls.
     */
    public static void resetState() {
        gazeErrorCount = 0;
        posErrorCount = 0;
        faceNotFindCount = 0;
        faceNotInRectCount = 0;
        frameTotal = 0;
        successCount = 0;
        if (videoRecorder != null) {
            videoRecorder.ClearTask();
        }
        analyzing = false;
        PublicVals.setDetecting(false);
        PublicVals.setRecordingStarted(false);
    }

    /**
     * Every recorded frame goes through here so frameAddCount matches the recorder's frame count
     * used by the mid-state exit test.
     */
    private static void addFrame(Bitmap frame)
    {
        frameAddCount++;
        videoRecorder.AddFrame(frame);
    }

    public static void onPreviewFrame(final byte[] frame) {
        if(analyzing==true)
            return;
        // Set before posting, so frames that arrive while the posted work is pending are dropped
        // too; every exit path of the task clears it.
        analyzing=true;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The work touches views, so it runs on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.e("","onPreviewFrame:"+String.valueOf(frame.length));


                if (!encoderInitialized)
                {
                    encoderInitialized = true;
                    videoRecorder.Init(PublicVals.getFaceSize().height, PublicVals.getFaceSize().width);
                }
                // recordingStarted acts as a second busy flag, cleared at the end of the branch or
                // when conversion fails.
                if(PublicVals.isDetecting()==true && PublicVals.getRecordingStarted()==false)
                {
                    PublicVals.setRecordingStarted(true);
                    Bitmap bitmap = FrameConverter.convertYuvToBitmap(frame, PublicVals.getFaceSize().width, PublicVals.getFaceSize().height);
                    // A failed YUV conversion clears the flag so the next frame is tried again.
                    if (bitmap == null) {
                        PublicVals.setRecordingStarted(false);
                    }else {
                        Rect faceRect = PublicVals.getPreviewRect();
                        byte[] rgbBytes = null;
                        long currentTime=0;

                        // currentTime stays 0 until a face is matched, so before that the timeout
                        // tests below measure from 0 instead of the clock.
                        if (PublicVals.getFaceMatched() == true)
                            currentTime = System.currentTimeMillis();
                        PublicVals.enmFaceResult checkresult=PublicVals.enmFaceResult.Success;
                        // First uses shortTimeout and mid uses longTimeout, both against the
                        // timestamp set when the state was entered.
                        if(PublicVals.getRecordState()==PublicVals.enmRecordeState.First && currentTime-PublicVals.getTimestamp()>PublicVals.shortTimeout)
                            checkresult=PublicVals.enmFaceResult.TimeOut;
                        else if(PublicVals.getRecordState()==PublicVals.enmRecordeState.mid && currentTime-PublicVals.getTimestamp()>PublicVals.longTimeout)
                            checkresult=PublicVals.enmFaceResult.TimeOut;
                        else
                        {
                            // The bitmap's pixels are copied into a byte array sized by
                            // getByteCount for the native detector.
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
                            bitmap.copyPixelsToBuffer(buffer);
                            rgbBytes = buffer.array();
                            currentTime = System.currentTimeMillis();
                            System.gc();
                            // The preview rectangle bounds the search, and the boolean tells the
                            // detector whether the record state is still First.
                            checkresult = PublicVals.toFaceResult(FaceSDKNative.mainFaceDetect(rgbBytes, width, height, 4, faceRect.left, faceRect.top, faceRect.width(), faceRect.height(), (PublicVals.getRecordState() == PublicVals.enmRecordeState.First), 7, 0.45f, 0.5f).state);


                            currentTime = System.currentTimeMillis();

                            // Each error counter rises only when its feature flag is on; Success
                            // always raises successCount, which drives the state transitions
                            // below.
                            switch (checkresult) {
                                case FaceNotFind:
                                    if (PublicVals.getBlinkEnabled() == true)
                                        faceNotFindCount++;
                                    break;
                                case GazeError:
                                    if (PublicVals.getSmileEnabled() == true)
                                        gazeErrorCount++;
                                    PublicVals.setGuideMessage(LocalizedStrings.getString("KeyGazeError"));
                                    break;
                                case PosError:
                                    if (PublicVals.getSpoofCheckEnabled() == true)
                                        posErrorCount++;
                                    PublicVals.setGuideMessage(LocalizedStrings.getString("KeyPosError"));
                                    break;
                                case FaceNotInRect:
                                    faceNotInRectCount++;
                                    break;
                                case Success:
                                    successCount++;
                                    PublicVals.setGuideMessage(LocalizedStrings.getString("KeyHoldsteady"));
                                    break;
                                case moveCloser:
                                    PublicVals.setGuideMessage(LocalizedStrings.getString("KeyMoveclose"));
                                    break;
                                case getFit:
                                    PublicVals.setGuideMessage(LocalizedStrings.getString("KeyGetinframe"));
                                    break;
                                case moveFar:
                                    PublicVals.setGuideMessage(LocalizedStrings.getString("KeyMovefar"));
                                    break;
                            }
                        }


                        // After a match, frames with gaze or position errors are still recorded
                        // along with successful ones.
                        if (PublicVals.getFaceMatched() == true && (checkresult == PublicVals.enmFaceResult.Success || checkresult == PublicVals.enmFaceResult.GazeError || checkresult == PublicVals.enmFaceResult.PosError))
                            addFrame(bitmap);

                        String faceInfo = "";
                        // Only guidance results show the stored text. Error results show an empty
                        // message even though setGuideMessage stored an error string.
                        if (checkresult == PublicVals.enmFaceResult.Success || checkresult == PublicVals.enmFaceResult.getFit || checkresult == PublicVals.enmFaceResult.moveFar || checkresult == PublicVals.enmFaceResult.moveCloser)
                            faceInfo = PublicVals.getGuideMessage();
                        PublicVals.showMessage(faceInfo);


                        // While successCount is exactly 1 and no face is matched, the frame is
                        // recorded, kept as the snapshot, and the camera session of the fragment
                        // type chosen by the raw-frames flag is started.
                        if (successCount == 1 && PublicVals.getFaceMatched() == false) {
                            addFrame(bitmap);

                            PublicVals.setSnapshot(bitmap);

                            if(PublicVals.getRawFrames()==false)
                            {
                                LiveFaceCameraFragment.startCameraSession();
                            }
                            else
                            {
                                LiveFaceCameraFragmentB.startCameraSession();
                            }
                        }
                        // Once matched, too many missing faces end the attempt right away with
                        // FaceNotFind.
                        if(PublicVals.getFaceMatched() && checkFaceNotFound()!=PublicVals.enmFaceResult.Success)
                        {
                            checkresult=checkFaceNotFound();
                            finishDetection(checkresult);
                            analyzing=false;
                            return;
                        }

                        if (checkresult == PublicVals.enmFaceResult.TimeOut) {
                            finishDetection(PublicVals.enmFaceResult.TimeOut);
                            analyzing=false;
                            return;
                        }

                        // The ninth successful frame in First moves to mid and restarts the
                        // timestamp, so the long timeout counts from here; the zoom action with
                        // move checks also shows the large oval.
                        if ((PublicVals.getRecordState() == PublicVals.enmRecordeState.First) && (successCount > 8) && (checkresult == PublicVals.enmFaceResult.Success)) {
                            PublicVals.setRecordState(PublicVals.enmRecordeState.mid);
                            PublicVals.setTimestamp(System.currentTimeMillis());
                            if (PublicVals.getVideoState() == PublicVals.FaceVideoState.fvsZoom && PublicVals.getMoveCheckEnabled() == true)
                                PublicVals.showLargeOval();
                        } else if ((PublicVals.getRecordState() == PublicVals.enmRecordeState.mid) && (successCount > 24) && (frameAddCount > 40)) {
                            checkresult = checkFaceNotFound();
                            finishDetection(checkresult);
                        }
                        // Releases the frame pipeline so the next preview frame can be analyzed.
                        PublicVals.setRecordingStarted(false);
                    }
                }
                analyzing=false;
            }
        });
    }

    /**
     * Ends an attempt once: it records pass or fail, builds the video on success, stops or
     * restarts the preview, and routes the result through the liveness listener before the next
     * step starts.
     */
    private static void finishDetection(PublicVals.enmFaceResult livenessResult) {
        if (resultReported) {
            return;
        }
        resultReported = true;
        PublicVals.setVoiceEnabled(true);
        PublicVals.setDetecting(false);
        if (livenessResult == PublicVals.enmFaceResult.Success) {
            PublicVals.setLivenessPassed(true);
            videoRecorder.CreateVideo();
            // Spins until GetStateEncoder returns false, blocking the calling thread, which is the
            // main thread when reached from onPreviewFrame.
            while (videoRecorder.GetStateEncoder()) {
                // wait until CreateVideo finishes
            }
        } else {
            PublicVals.setLivenessPassed(false);
        }
        // The stored fragment must be of the class matching the raw-frames flag, or the cast
        // throws ClassCastException.
        if(PublicVals.getRawFrames()==false)
        {
            LiveFaceCameraFragment liveFragment=(LiveFaceCameraFragment)PublicVals.getFragment();
            liveFragment.stopPreview();
        }
        else
        {
            LiveFaceCameraFragmentB liveFragmentB=(LiveFaceCameraFragmentB)PublicVals.getFragment();
            liveFragmentB.restartPreview(true);
        }

        PublicVals.setFaceResult(livenessResult);
        ResultDispatcher dispatcher = PublicVals.getLivenessListener();
        // Only failure calls dispatchResult here. On success the video goes to the server check
        // when the dispatcher asks for it, whose answer is dispatched; otherwise the result is only
        // stored, and the video bytes are read and the file deleted, either now or after 500 ms
        // when the dispatcher asks for a delay.
        if (PublicVals.getLivenessPassed() == true) {
            // When the video file is absent on success, nothing is dispatched or read here.
            if (PublicVals.fileExists(PublicVals.getVideoFilePath()) == true) {
                if (dispatcher.checked)
                {
                    // The upload's handler needs a looper, and its answer comes back on it.
                    HandlerThread uploadThread = new HandlerThread("VideoUpload");
                    uploadThread.start();
                    new Handler(uploadThread.getLooper()).post(new VideoUploadTask(dispatcher));
                }
                else if (!dispatcher.delayResult)
                {
                    PublicVals.setFrameBytes(PublicVals.readFileAndDelete(PublicVals.getVideoFilePath()));
                }
                else
                {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PublicVals.setFrameBytes(PublicVals.readFileAndDelete(PublicVals.getVideoFilePath()));
                        }
                    }, 500);
                }
            }
        } else {
            // Failure reports CHECK_FAIL with the detailed result stored just above.
            dispatcher.dispatchResult(PublicVals.enmliveness_Result.CHECK_FAIL, PublicVals.getFaceResult());
            PublicVals.setLivenessPassed(false);
        }
        // The stored camera-face object is passed on to start the next step, then the shared state
        // is reset.
        camface camFace= PublicVals.getCamFace();
        PublicVals.finishAndNext(camFace);
        PublicVals.resetState();
    }


    /**
     * Fails only when the blink flag is on: with raw frames more than 2 missing faces fail,
     * otherwise more than 5; for example 3 misses fail with raw frames but pass without.
     */
    private static PublicVals.enmFaceResult checkFaceNotFound() {
        PublicVals.enmFaceResult result = PublicVals.enmFaceResult.Success;
        if ((PublicVals.getBlinkEnabled() == true) && ((PublicVals.getRawFrames() && faceNotFindCount > 2) ||
                (PublicVals.getRawFrames() == false && faceNotFindCount > 5))) {
            result = PublicVals.enmFaceResult.FaceNotFind;
        }
        return result;
    }


    /**
     * Clears the detector's counters and recorder task, then the shared recording state, so a new
     * attempt can begin.
     */
    public static void restart()
    {
        resetState();
        PublicVals.resetRecording();
    }


}
