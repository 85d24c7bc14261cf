/*
 * Keeps the shared state of the capture flow in static fields: views and activities, captured
 * frame and voice data, server URL and credentials, UI colours, branding and feature flags.
 * Callers read and write them through plain getters and setters. Nothing is synchronised, and
 * showMessage is the one method that moves work to the main thread. Several helpers need a field
 * set first: getResourceId and getLogoDrawable need appContext, getTextureBounds needs
 * textureView, finishAndNext needs wrapperTools, and getAppPackage needs currentActivity.
 * Alongside the state sit helpers for device and network details, files, resource lookup by
 * reflection, and mapping raw face codes to enmFaceResult.
 */
package com.quadatix.othertools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadatix.detect_liveface.FaceOverlayView;
import com.quadatix.detect_liveface.ResultDispatcher;
import com.quadatix.detect_liveface.camera.fragment.AutoFitTextureView;
import com.quadatix.detect_liveface.camera.fragment.LiveFaceCameraFragment;
import com.quadatix.detect_liveface.camera.fragment.LiveFaceCameraFragmentB;
import com.quadatix.detect_liveface.camface;
import com.quadatix.gatasdk.wrapper_tools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class PublicVals {
    private static boolean detecting = false;
    private static Dimensions faceSize;
    private static boolean finished = false;
    private static boolean recordingStarted = false;
    private static String pendingText = "";
    /**
     * View references held statically; resetState clears overlayLayout but leaves ovalOverlay,
     * faceImage and cameraLayout in place.
     */
    private static LinearLayout overlayLayout;
    private static FaceOverlayView ovalOverlay;
    private static ImageView faceImage;
    private static RelativeLayout cameraLayout;
    private static ResultDispatcher livenessListener = null;
    private static long timestamp = 0;
    private static byte[] frameBytes = null;
    private static Bitmap frameBitmap = null;
    private static byte[] voiceBytes = null;
    private static enmVoiceRecord voiceResult;
    private static Activity currentActivity;
    private static Activity mainActivity;
    private static Context appContext;
    private static Rect previewRect;
    private static TextView messageView;
    private static String lastMessage = "";
    private static FaceVideoState videoState;
    /**
     * Starts at First, and both resetState and resetRecording put it back there.
     */
    private static enmRecordeState recordState = enmRecordeState.First;
    public static AutoFitTextureView textureView;
    private static int brand = 0;
    private static Button actionButton;
    /**
     * Default colours, kept until the matching setter replaces them.
     */
    private static int buttonColor = Color.parseColor("#212142");
    private static int buttonTextColor = Color.parseColor("#FFFFFF");
    private static int titleColor = Color.parseColor("#212142");
    private static int titleTextColor = Color.parseColor("#FFFFFF");
    private static int accentColor = Color.parseColor("#0000FF");
    public static int statusCode = 0;
    public static long shortTimeout = 5000;
    public static long longTimeout = 10000;
    private static camface camFace;
    private static LiveFaceCameraFragment cameraFragment;
    private static LiveFaceCameraFragmentB videoFragment;
    /**
     * Parallel arrays in which name i pairs with value i; getHeaderCount guards against a length
     * mismatch.
     */
    private static String[] headerNames = null;
    private static String[] headerValues = null;
    private static String guideMessage = "";
    private static String serverUrl;
    private static String password;
    private static String apiToken;
    private static Bitmap firstBitmap = null;
    private static Bitmap secondBitmap = null;
    private static int sentenceIndex = 0;
    private static String sentenceId;
    private static String sentence1;
    private static String sentence2;
    private static boolean livenessPassed;
    private static boolean faceMatched = false;
    private static enmFaceResult faceResult;
    private static Rect faceRect;
    private static wrapper_tools wrapperTools;
    private static ByteArrayOutputStream voiceBuffer;
    public static int language = 1;
    private static LoginInfo loginInfo;
    public static SendingProgressDialog sendingDialog = null;
    public static Bitmap snapshot = null;
    public static boolean busy = false;
    /**
     * This flag decides two things: how FrameConverter treats frame bytes, and which fragment slot
     * setFragment and getFragment use.
     */
    public static boolean rawFrames = false;
    public static boolean faceChecked = false;
    /**
     * Starts at 1, which agrees with moveCheckEnabled starting true, since setSessionMode(1) would
     * set the same.
     */
    public static int sessionMode = 1;
    public static boolean voiceEnabled = true;
    public static boolean spoofCheckEnabled = true;
    public static boolean smileEnabled = true;
    public static boolean blinkEnabled = true;
    public static boolean moveCheckEnabled = true;

    public static void setLanguage(int lang) {
        language = lang;
    }

    public static int getLanguage() {
        return language;
    }

    /**
     * Replaces the whole LoginInfo on each call; earlier values are not merged.
     */
    public static void setLoginInfo(String id, String name, String token, String key) {
        loginInfo = new LoginInfo(id, name, token, key);
    }

    public static LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public enum enmWizardForms {
        frmCard, frmLiveness, frmVoice, frmCardLivenessVoice, frmCardLiveness,
        frmLivenessVoice, frmSelfieLiveness, frmSelfieCard
    }

    public enum enmFormName {
        frmEmpty, frmCard, frmLiveness, frmVoice, frmSelfie
    }

    public enum enmVoiceRecord { RecSuccess, RecError, RecTimeOut, RecIgnore }

    public enum enmRecordeState { First, mid, last, Error }

    public enum enmFaceResult {
        Success, Ignore, Fail, FaceNotFind, moveCloser, moveFar, getFit,
        PosError, GazeError, FaceNotInRect, TimeOut
    }

    public enum enmliveness_Result {
        INITError, INTERNETError, VPNError, READYFORCHECK,
        CHECK_SUCCESS, CHECK_FAIL, CHECK_ERROR, SEND_ERROR, SEND_SUCCESS
    }

    public enum FaceVideoState {
        fvsZoom, fvsSmile, fvsMoveUP, fvsMoveDown, fvsMoveLeft, fvsMoveRight
    }

    /**
     * Clears only the per-session view, listener, fragment and state fields. Colours, brand,
     * credentials, header lists, captured bytes and the finished flag survive the reset.
     */
    public static void resetState() {
        faceSize = null;
        overlayLayout = null;
        livenessListener = null;
        messageView = null;
        videoState = FaceVideoState.fvsZoom;
        recordState = enmRecordeState.First;
        camFace = null;
        cameraFragment = null;
        videoFragment = null;
    }

    public static void setSendingDialog(SendingProgressDialog dlg) {
        sendingDialog = dlg;
    }

    public static SendingProgressDialog getSendingDialog() {
        return sendingDialog;
    }

    /**
     * Stores a new mutable copy in the source's config, so later changes to the caller's bitmap do
     * not reach the stored one. Null clears it.
     */
    public static void setSnapshot(Bitmap snapshot1) {
        if (snapshot1 != null) {
            snapshot = snapshot1.copy(snapshot1.getConfig(), true);
        } else {
            snapshot = null;
        }
    }

    public static Bitmap getSnapshot() {
        return snapshot;
    }

    public static boolean isLegacyCamera() {
        return false;
    }

    public static void setRawFrames(boolean raw) {
        rawFrames = raw;
    }

    public static boolean getRawFrames() {
        return rawFrames;
    }

    public static void clearFaceChecked() {
        faceChecked = false;
    }

    /**
     * Mode 2 turns the move check off, and modes 1, 3 and 4 turn it on. Any other value is still
     * stored but leaves moveCheckEnabled as it was, so setSessionMode(2) followed by
     * setSessionMode(7) keeps it false.
     */
    public static void setSessionMode(int mode) {
        sessionMode = mode;
        switch (mode) {
            case 1:
                moveCheckEnabled = true;
                break;
            case 2:
                moveCheckEnabled = false;
                break;
            case 3:
                moveCheckEnabled = true;
                break;
            case 4:
                moveCheckEnabled = true;
                break;
        }
    }

    public static int getSessionMode() {
        return sessionMode;
    }

    public static void setVoiceEnabled(boolean enabled) {
        voiceEnabled = enabled;
    }

    public static boolean getSpoofCheckEnabled() {
        return spoofCheckEnabled;
    }

    public static boolean getSmileEnabled() {
        return smileEnabled;
    }

    public static boolean getBlinkEnabled() {
        return blinkEnabled;
    }

    public static boolean getMoveCheckEnabled() {
        return moveCheckEnabled;
    }

    public static boolean isDebugLogging() {
        return false;
    }

    public static void setDetecting(boolean on) {
        detecting = on;
    }

    public static boolean isDetecting() {
        return detecting;
    }

    /**
     * finished is private and nothing here sets it back to false, so once marked it stays true for
     * the life of the process.
     */
    public static void markFinished() {
        finished = true;
    }

    public static boolean getFinished() {
        return finished;
    }

    public static void setRecordingStarted(boolean started) {
        recordingStarted = started;
    }

    public static boolean getRecordingStarted() {
        return recordingStarted;
    }

    public static void setFaceSize(Dimensions s) {
        faceSize = s;
    }

    public static Dimensions getFaceSize() {
        return faceSize;
    }

    /**
     * A second call before consumePendingText overwrites the first text; only the last one is
     * returned.
     */
    public static void setPendingText(String txt) {
        pendingText = txt;
    }

    // Returns the pending text and clears it.
    public static String consumePendingText() {
        String t = pendingText;
        pendingText = "";
        return t;
    }

    public static void setOverlayLayout(LinearLayout view) {
        overlayLayout = view;
    }

    public static LinearLayout getOverlayLayout() {
        return overlayLayout;
    }

    public static void setOvalOverlay(FaceOverlayView view) {
        ovalOverlay = view;
    }

    public static void setFaceImage(ImageView view) {
        faceImage = view;
    }

    public static void setCameraLayout(RelativeLayout r) {
        cameraLayout = r;
    }

    public static void setLivenessListener(ResultDispatcher listener) {
        livenessListener = listener;
    }

    public static ResultDispatcher getLivenessListener() {
        return livenessListener;
    }

    public static void setTimestamp(long ts) {
        timestamp = ts;
    }

    public static long getTimestamp() {
        return timestamp;
    }

    /**
     * Stores the array reference itself, so later changes the caller makes to the array are
     * visible here.
     */
    public static void setFrameBytes(byte[] data) {
        frameBytes = data;
    }

    public static byte[] getFrameBytes() {
        return frameBytes;
    }

    public static void setFrameBitmap(Bitmap bmp) {
        frameBitmap = bmp;
    }

    public static Bitmap getFrameBitmap() {
        return frameBitmap;
    }

    public static void setVoiceData(byte[] data, enmVoiceRecord result) {
        voiceBytes = data;
        voiceResult = result;
    }

    public static byte[] getVoiceBytes() {
        return voiceBytes;
    }

    /**
     * getAppPackage reads the package name from this activity.
     */
    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    /**
     * getResourceId, and through it getLogoDrawable, resolve the R class from this context's
     * package name.
     */
    public static void setAppContext(Context ctx) {
        appContext = ctx;
    }

    public static void setPreviewRect(Rect r) {
        previewRect = r;
    }

    public static Rect getPreviewRect() {
        return previewRect;
    }

    public static void setMessageView(TextView view) {
        messageView = view;
    }

    public static TextView getMessageView() {
        return messageView;
    }

    // Stores the message and shows it on the message view from the main thread.
    public static void showMessage(final String msg) {
        // lastMessage is updated at once on the calling thread, while the text view change waits
        // for the main thread.
        lastMessage = msg;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // messageView is checked when the runnable runs, not when it is posted, so
                // clearing the view in between (for example by resetState) drops the update.
                if (messageView != null) {
                    getMessageView().setText(msg);
                }
            }
        });
    }

    public static void setVideoState(FaceVideoState state) {
        videoState = state;
    }

    public static FaceVideoState getVideoState() {
        return videoState;
    }

    public static void setRecordState(enmRecordeState s) {
        recordState = s;
    }

    public static enmRecordeState getRecordState() {
        return recordState;
    }

    public static void setTextureView(AutoFitTextureView view) {
        textureView = view;
    }

    /**
     * setTextureView must have run first; the bounds are the view's layout position within its
     * parent.
     */
    public static Rect getTextureBounds() {
        return new Rect(textureView.getLeft(), textureView.getTop(),
                textureView.getRight(), textureView.getBottom());
    }

    public static void setBrand(int b) {
        brand = b;
    }

    public static int getBrand() {
        return brand;
    }

    /**
     * Brands 0 and 2 each pick their own drawable, and every other brand, including 1, gets the
     * third. The lookup goes through getResourceId, so setAppContext must have run.
     */
    public static Drawable getLogoDrawable(Context ctx) {
        Resources mResources = ctx.getResources();
        Bitmap bm;
        switch (brand) {
            case 0:
                bm = BitmapFactory.decodeResource(ctx.getResources(),
                        getResourceId("drawable", "glogo"));
                break;
            case 2:
                bm = BitmapFactory.decodeResource(ctx.getResources(),
                        getResourceId("drawable", "plogo"));
                break;
            default:
                bm = BitmapFactory.decodeResource(ctx.getResources(),
                        getResourceId("drawable", "flogo"));
                break;
        }
        BitmapDrawable drawable = new BitmapDrawable(mResources, bm);
        return drawable;
    }

    public static void setActionButton(Button b) {
        actionButton = b;
    }

    public static Button getActionButton() {
        return actionButton;
    }

    public static void setButtonColor(int color) {
        buttonColor = color;
    }

    public static int getButtonColor() {
        return buttonColor;
    }

    public static void setButtonTextColor(int color) {
        buttonTextColor = color;
    }

    public static int getButtonTextColor() {
        return buttonTextColor;
    }

    public static void setTitleColor(int color) {
        titleColor = color;
    }

    public static int getTitleColor() {
        return titleColor;
    }

    public static void setTitleTextColor(int color) {
        titleTextColor = color;
    }

    public static int getTitleTextColor() {
        return titleTextColor;
    }

    public static void setAccentColor(int color) {
        accentColor = color;
    }

    public static int getAccentColor() {
        return accentColor;
    }

    public static void setCamFace(camface c) {
        camFace = c;
    }

    public static camface getCamFace() {
        return camFace;
    }

    /**
     * The cast follows the current rawFrames flag, so a fragment of the other type throws
     * ClassCastException; set the flag before the fragment.
     */
    public static void setFragment(Object fragment) {
        if (!rawFrames) {
            cameraFragment = (LiveFaceCameraFragment) fragment;
        } else {
            videoFragment = (LiveFaceCameraFragmentB) fragment;
        }
    }

    /**
     * Reads the slot that matches the current flag, so flipping rawFrames after setFragment
     * returns the other slot, which may be null.
     */
    public static Object getFragment() {
        if (!rawFrames) {
            return cameraFragment;
        }
        return videoFragment;
    }

    /**
     * Both arrays are replaced together and kept as given, not copied.
     */
    public static void setHeaders(String[] names, String[] values) {
        if (headerNames != null) headerNames = null;
        if (headerValues != null) headerValues = null;
        System.gc();
        headerNames = names;
        headerValues = values;
    }

    /**
     * Returns 0 when either array is null or when their lengths differ. For example, 3 names and 2
     * values give 0, so callers never index past the shorter array.
     */
    public static int getHeaderCount() {
        if (headerNames != null && headerValues != null) {
            if (headerValues.length == headerNames.length) {
                return headerNames.length;
            }
            return 0;
        }
        return 0;
    }

    public static String[] getHeaderNames() {
        return headerNames;
    }

    public static String[] getHeaderValues() {
        return headerValues;
    }

    public static void setGuideMessage(String message) {
        // Null is stored as "", so getGuideMessage never returns null.
        guideMessage = message != null ? message : "";
    }

    public static String getGuideMessage() {
        return guideMessage;
    }

    /**
     * ApiClient's URL getters append endpoint names directly to this value, so it needs its
     * trailing separator.
     */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    /**
     * CryptoUtils.encryptFileInfo puts this password into the payload it encrypts.
     */
    public static void setPassword(String pw) {
        password = pw;
    }

    public static String getPassword() {
        return password;
    }

    public static void setApiToken(String token) {
        apiToken = token;
    }

    public static String getApiToken() {
        return apiToken;
    }

    public static void setBitmaps(Bitmap first, Bitmap second) {
        firstBitmap = first;
        secondBitmap = second;
    }

    public static Bitmap getSecondBitmap() {
        return secondBitmap;
    }

    /**
     * Makes the next nextSentence call return sentence1.
     */
    public static void resetSentenceIndex() {
        sentenceIndex = 0;
    }

    // Alternates between sentence1 and sentence2 on each call.
    public static String nextSentence() {
        if (sentenceIndex == 0) {
            sentenceIndex = 1;
            return sentence1;
        } else {
            sentenceIndex = 0;
            return sentence2;
        }
    }

    // One sentence is fetched, so both values that nextSentence alternates between hold it.
    public static void setSentence(String id, String body) {
        sentence1 = body;
        sentence2 = body;
        sentenceId = id;
    }

    public static String getSentence1() {
        return sentence1;
    }

    public static String getSentence2() {
        return sentence2;
    }

    public static void setLivenessPassed(boolean passed) {
        livenessPassed = passed;
    }

    public static boolean getLivenessPassed() {
        return livenessPassed;
    }

    public static void setFaceMatched(boolean matched) {
        faceMatched = matched;
    }

    public static boolean getFaceMatched() {
        return faceMatched;
    }

    public static void setFaceResult(enmFaceResult r) {
        faceResult = r;
    }

    public static enmFaceResult getFaceResult() {
        return faceResult;
    }

    public static void setFaceRect(Rect r) {
        faceRect = r;
    }

    public static void setWrapperTools(wrapper_tools w) {
        wrapperTools = w;
    }

    /**
     * Does nothing for a null activity. Otherwise it finishes the activity and then calls
     * wrapperTools.ShowNextFrom, so setWrapperTools must have run first.
     */
    public static void finishAndNext(Activity activity) {
        if (activity != null) {
            activity.finish();
            wrapperTools.ShowNextFrom();
        }
    }

    // Keeps a private copy of the given stream's bytes.
    public static void setVoiceBuffer(ByteArrayOutputStream baos) {
        // The old buffer is dropped before copying, so a null argument leaves voiceBuffer null.
        if (voiceBuffer != null) {
            voiceBuffer = null;
            System.gc();
        }
        if (baos != null) {
            voiceBuffer = new ByteArrayOutputStream();
            byte[] buf = baos.toByteArray();
            voiceBuffer.write(buf, 0, buf.length);
            try {
                voiceBuffer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static ByteArrayOutputStream getVoiceBuffer() {
        return voiceBuffer;
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static int randomDigit() {
        int min = 0;
        int max = 9;
        Random rand = new Random();
        // nextInt(10) returns 0 through 9, and adding min 0 keeps that range, so every digit 0 to
        // 9 is possible.
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Returns the record state to First and shrinks the oval when an overlay is set; unlike
     * showLargeOval, it tolerates a null overlay.
     */
    public static void resetRecording() {
        recordState = enmRecordeState.First;
        if (ovalOverlay != null) {
            ovalOverlay.drawSmallOval();
        }
    }

    public static void showLargeOval() {
        // setOvalOverlay must have run first.
        ovalOverlay.drawLargeOval();
    }

    private static void deleteFile(String path) {
        File f = new File(path);
        if (f.exists()) f.delete();
    }

    /**
     * Allocates the buffer from the file length and reads it in one call. The file is deleted both
     * on success and on each caught failure. For a missing path, length() is 0 and opening throws
     * FileNotFoundException, so the result is null.
     */
    public static byte[] readFileAndDelete(String path) {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            bis.read(bytes, 0, bytes.length);
            bis.close();
            deleteFile(path);
            return bytes;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        deleteFile(path);
        return null;
    }

    /**
     * Queries the mobile and Wi-Fi network types. If either type is absent on the device,
     * getNetworkInfo returns null and this call throws.
     */
    public static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile is checked first and the OR short-circuits, so Wi-Fi is queried only when mobile
        // is not connected.
        return cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
                || cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED;
    }

    // A VPN is assumed when an active "tun0" interface exists.
    public static boolean isVpnActive() {
        // If listing the interfaces fails, the list stays empty and the result is false.
        List<String> networks = new ArrayList<>();
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface i : interfaces) {
                if (i.isUp()) networks.add(i.getName());
            }
        } catch (Exception e) {
            Log.d("Err", "isVpnUsing Network List didn't received");
        }
        return networks.contains("tun0");
    }

    // Looks up a resource id by reflection on the app's R class.
    public static int getResourceId(String typeName, String name) {
        // Stays 0 when the type or field is not found or when one of the caught reflection errors
        // occurs.
        int retVal = 0;
        try {
            // setAppContext must have run; a null appContext throws NullPointerException, which
            // the catch below does not include.
            Class rClass = Class.forName(appContext.getPackageName() + ".R");
            Class<?>[] classes = rClass.getClasses();
            Class classObj = null;
            for (int i = 0; i < classes.length; i++) {
                // Nested classes are named like "pkg.R$drawable", so the part after '$' is what
                // gets compared with typeName.
                if (classes[i].getName().split("\\$")[1].equals(typeName)) {
                    classObj = classes[i];
                    break;
                }
            }
            if (classObj != null) {
                // Resource fields are static, so the object passed to getInt is ignored.
                retVal = classObj.getField(name).getInt(classObj);
            }
        } catch (ClassNotFoundException | IllegalArgumentException |
                SecurityException | IllegalAccessException |
                NoSuchFieldException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    public static void openWebsite(Activity mActivity) {
        String url;
        // Brands 0 and 2 each have their own site, and every other value uses the third.
        switch (brand) {
            case 0:
                url = "http://www.brand-a.example/";
                break;
            case 2:
                url = "https://www.brand-b.example/";
                break;
            default:
                url = "https://brand-c.example/";
                break;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // The intent is built even when mActivity is null, but it is started only when mActivity
        // is set.
        if (mActivity != null) mActivity.startActivity(intent);
    }

    public static enmFaceResult toFaceResult(int raw) {
        enmFaceResult enm = enmFaceResult.Ignore;
        // Codes not listed fall back to Ignore, the same value that 0x66 maps to explicitly.
        switch (raw) {
            case 0x64: enm = enmFaceResult.PosError; break;
            case 0x67: enm = enmFaceResult.FaceNotInRect; break;
            case 0x66: enm = enmFaceResult.Ignore; break;
            case 0x68: enm = enmFaceResult.FaceNotFind; break;
            case 0x69: enm = enmFaceResult.moveCloser; break;
            case 0x6A: enm = enmFaceResult.moveFar; break;
            case 0x65: enm = enmFaceResult.GazeError; break;
            case 0xC8: enm = enmFaceResult.Success; break;
            case 0x6B: enm = enmFaceResult.getFit; break;
        }
        return enm;
    }

    public static String getVideoFileName() {
        return "A84P85.mp4";
    }

    public static String getVideoFilePath() {
        StringBuilder sb = new StringBuilder();
        // The directory under external storage is created on demand, and the path is returned
        // whether or not mkdirs succeeds.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CaptureData/";
        File dir = new File(path);
        if (!dir.exists()) dir.mkdirs();
        sb.append(path).append(getVideoFileName());
        return sb.toString();
    }

    private static String toTitleCase(String s) {
        // Null and empty strings are returned unchanged.
        if (TextUtils.isEmpty(s)) return s;
        char[] chars = s.toCharArray();
        boolean capitalize = true;
        StringBuilder result = new StringBuilder();
        for (char c : chars) {
            // Capitalises the first letter at the start or after whitespace and leaves every other
            // character as it is. Non-letters do not use up the flag, so "3d view" becomes "3D
            // View".
            if (capitalize && Character.isLetter(c)) {
                result.append(Character.toUpperCase(c));
                capitalize = false;
            } else {
                if (Character.isWhitespace(c)) capitalize = true;
                result.append(c);
            }
        }
        return result.toString();
    }

    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive. Maker "xyz" with model "xyz Q1" gives "Xyz Q1", and model
        // "Q1" also gives "Xyz Q1" because the maker is prefixed.
        if (model.startsWith(manufacturer)) return toTitleCase(model);
        return toTitleCase(manufacturer) + " " + model;
    }

    public static String getDeviceInfo() {
        // The codename is the name of the Build.VERSION_CODES field whose position in the
        // reflected field list equals SDK_INT.
        String sdkName = Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName();
        return toTitleCase(Build.MANUFACTURER + " " + Build.MODEL + " " +
                Build.VERSION.RELEASE + " " + sdkName);
    }

    public static String getAppPackage() {
        // setCurrentActivity must have run; an empty package name is replaced by a fixed fallback.
        String pkg = currentActivity.getPackageName();
        if (pkg.length() == 0) pkg = "com.unknown.package";
        return pkg;
    }

    public static String getWifiMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                // Uses the interface named wlan0, in any letter case. If there is no such
                // interface, the hardware address is null or any exception occurs, the result is
                // "".
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) return "";
                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits plus a colon, and %X treats a
                    // negative byte as unsigned. Bytes 0x0A and 0xFF give "0A:FF:" before the
                    // trailing colon is removed.
                    mac.append(String.format("%02X:", b));
                }
                if (mac.length() > 0) mac.deleteCharAt(mac.length() - 1);
                return mac.toString().toUpperCase();
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    public static String getVersion() {
        return "1.0.1";
    }
}
