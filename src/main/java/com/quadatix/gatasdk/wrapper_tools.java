/*
 * Drives identity capture from a host activity and sends the captured media for server checks.
 * Gata_INIT must run first: it stores the activity, token and server URL in PublicVals, starts the
 * native face SDK and wires the liveness, voice and card holders. Show_Wizard clears earlier
 * captures, requests sentences and opens the first screen, and ShowNextFrom then steps through the
 * screens using gWizardForms and gCurentFormName. EndOfWizard encrypts the captured video, images
 * and sound into multipart params and posts them. Server replies and liveness results become an
 * enmResult plus a pending text in PublicVals, and CallEvent delivers the result to the host
 * listener on the main looper.
 */
package com.quadatix.gatasdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.quadatix.detect_cardface.ActivityHolder;
import com.quadatix.detect_cardface.frmCameraCardScanner;
import com.quadatix.detect_liveface.Videorec;
import com.quadatix.detect_liveface.LivenessDetector;
import com.quadatix.detect_liveface.FaceResultCallback;
import com.quadatix.detect_liveface.camface;
import com.quadatix.detect_liveface.ResultDispatcher;
import com.quadatix.detect_selfie.frm_getSelfie;
import com.quadatix.detect_voice.SentenceHolder;
import com.quadatix.detect_voice.SentencesResponseHandler;
import com.quadatix.detect_voice.VoiceRecording;
import com.quadatix.othertools.ApiClient;
import com.quadatix.othertools.CryptoUtils;
import com.quadatix.othertools.PublicVals;
import com.quadatix.othertools.SendingProgressDialog;
import com.quadatix.othertools.DismissRunnable;
import com.quadatix.othertools.ShowEncodingRunnable;
import com.quadatix.othertools.ShowResultRunnable;
import com.quadatix.othertools.ShowRunnable;
import com.quadatix.othertools.ShowSendingRunnable;
import com.quadatix.spoofsdk.FaceSDKNative;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FaceResultCallback so liveness outcomes reach onGetResult through the dispatcher's
 * listener, and Gata_INITModels registers the instance with PublicVals.
 */
public class wrapper_tools implements FaceResultCallback {
    /**
     * Created once per Gata_INIT and also published through PublicVals; the upload and event code
     * reads the published copy, not this field.
     */
    private SendingProgressDialog gSendDataDialog;
    /**
     * Holds the activity that GataCCR_ReadCard launches the card scanner from; Gata_INITModels
     * fills it.
     */
    private ActivityHolder gwrapper_facecard = new ActivityHolder();
    private Gata_EventListener gGata_EventListener;
    /**
     * The running wizard, or null when none runs. Show_Wizard sets it, EndOfWizard clears it, and
     * ShowNextFrom returns at once while it is null.
     */
    private PublicVals.enmWizardForms gWizardForms;
    private Activity gActivity = null;
    private String gKey = "";
    /**
     * Receives liveness results from the camera screen; its listener is gLiveness_EventListener
     * and its initialized flag gates GataLiveness_Start.
     */
    private ResultDispatcher gwrapper_liveness = new ResultDispatcher();
    private SentenceHolder gwrapper_voice = new SentenceHolder();
    /**
     * Self reference set in Gata_INIT; the anonymous listener below forwards through it, so a
     * result forwarded before Gata_INIT would hit a null reference.
     */
    private wrapper_tools gwrapper_tools;
    /**
     * Forwards dispatcher results to this instance's onGetResult, so liveness outcomes share the
     * same event and message mapping.
     */
    FaceResultCallback gLiveness_EventListener = new FaceResultCallback() {
        @Override
        public final void onGetResult(PublicVals.enmliveness_Result livenessResult, PublicVals.enmFaceResult faceResult) {
            wrapper_tools.this.gwrapper_tools.onGetResult(livenessResult, faceResult);
        }
    };
    /**
     * The screen Show_Form opened last; ShowNextFrom reads it to tell which wizard step has just
     * finished.
     */
    private PublicVals.enmFormName gCurentFormName;

    /**
     * Runs native initialisation at most once per process. The shared finished flag is marked only
     * when Init returns 0, so a nonzero return leaves it unset and the next Gata_INIT tries again.
     */
    private void InitFaceSDK(String password) {
        if (PublicVals.getFinished()) {
            return;
        }
        if (PublicVals.getFinished() || FaceSDKNative.Init(password) == 0) {
            PublicVals.markFinished();
        }
    }

    /**
     * Builds a diagnostic text from the inputs without touching the network or any state; the
     * caption line is left out when the activity is null.
     */
    public String Gata_TestAPI(Activity activity, String password, String baseUrl) {
        String text = "";
        if (activity != null) {
            text = "Activity Caption:" + activity.getTitle() + "\n";
        }
        return (text + "Key: " + password + "\n") + " BaseURL:" + baseUrl;
    }

    /**
     * The order matters: token and activity are stored before Gata_INITModels reads them through
     * getApiToken and gActivity, and the native SDK starts before that method asks it for a
     * dynamic password.
     */
    public void Gata_INIT(Activity activity, String password, String baseUrl, Gata_EventListener gata_EventListener) {
        PublicVals.setCurrentActivity(activity);
        PublicVals.setApiToken(password);
        PublicVals.setServerUrl(baseUrl);
        this.gActivity = activity;
        this.gKey = password;
        this.gwrapper_tools = this;
        LivenessDetector.configLevel = 6;
        Videorec.configLevel = 7;
        // A new dialog replaces any earlier one on each init, so it is bound to the activity
        // passed in this call.
        gSendDataDialog = new SendingProgressDialog(this.gActivity);
        // Other methods take the dialog back through PublicVals.getSendingDialog() and dereference
        // it without a null check, so Gata_INIT must run before any wizard step.
        PublicVals.setSendingDialog(gSendDataDialog);
        // Resets the session mode to 1 on every init, so a setEngineMODE call made before
        // Gata_INIT is overwritten.
        PublicVals.setSessionMode(1);
        InitFaceSDK(password);
        this.gGata_EventListener = gata_EventListener;
        Gata_INITModels();
        // Raw frames are used on API 23 and above only.
        PublicVals.setRawFrames(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
        // On older devices both timeouts are scaled by four, so a short timeout of 5000 becomes
        // 20000.
        if (!PublicVals.getRawFrames()) {
            PublicVals.shortTimeout *= 4L;
            PublicVals.longTimeout *= 4L;
        }
    }

    /**
     * Adds a leading '#' when the first character is not one: "FF0000" becomes "#FF0000", while
     * "#FF0000" is kept. An empty string makes substring throw, and null throws as well.
     */
    private String AddHash(String color) {
        return color.substring(0, 1).compareTo("#") != 0 ? "#".concat(String.valueOf(color)) : color;
    }

    /**
     * Runs the plain init first, so a colour that Color.parseColor rejects throws
     * IllegalArgumentException after init has already finished and leaves the earlier colours set.
     */
    public void Gata_INIT(Activity activity, String password, String baseUrl, Gata_EventListener gata_EventListener, String buttonColor, String buttonTextColor, String titleColor, String titleTextColor, String accentColor) {
        Gata_INIT(activity, password, baseUrl, gata_EventListener);
        PublicVals.setButtonColor(Color.parseColor(AddHash(buttonColor)));
        PublicVals.setButtonTextColor(Color.parseColor(AddHash(buttonTextColor)));
        PublicVals.setTitleColor(Color.parseColor(AddHash(titleColor)));
        PublicVals.setTitleTextColor(Color.parseColor(AddHash(titleTextColor)));
        PublicVals.setAccentColor(Color.parseColor(AddHash(accentColor)));
    }

    /**
     * initialized is false while the dispatcher is being wired and becomes true only after its
     * listener is set. GataLiveness_Start returns INITError while it is false. gActivity must be
     * non-null here, because its application context is read.
     */
    public void Gata_INITModels() {
        // A new dynamic password is generated on every init; GetJsoneData and GetJsoneFaceVeriData
        // put it in each upload's data part.
        PublicVals.setPassword(FaceSDKNative.GnerateDynamicPassword(true));
        ResultDispatcher resultDispatcher = this.gwrapper_liveness;
        String livenessToken = PublicVals.getApiToken();
        resultDispatcher.activity = this.gActivity;
        resultDispatcher.initialized = false;
        PublicVals.setApiToken(livenessToken);
        PublicVals.setAppContext(resultDispatcher.activity.getApplicationContext());
        PublicVals.resetState();
        // The listener is set before initialized turns true, so GataLiveness_Start never sees a
        // ready dispatcher with no listener.
        resultDispatcher.listener = this.gLiveness_EventListener;
        resultDispatcher.initialized = true;
        // The voice holder gets the same activity and token; GataVoice_Start launches the
        // recording screen from this activity.
        SentenceHolder sentenceHolder = this.gwrapper_voice;
        String voiceToken = PublicVals.getApiToken();
        sentenceHolder.activity = this.gActivity;
        sentenceHolder.token = voiceToken;
        PublicVals.setApiToken(voiceToken);
        // The card holder only needs the activity, which GataCCR_ReadCard uses to start the
        // scanner.
        ActivityHolder activityHolder = this.gwrapper_facecard;
        String cardToken = PublicVals.getApiToken();
        activityHolder.activity = this.gActivity;
        PublicVals.setApiToken(cardToken);
        // Registers this instance with PublicVals so code outside this class can reach the
        // wrapper.
        PublicVals.setWrapperTools(this);
    }

    /**
     * Does nothing when no host listener was given. Otherwise posts to the main looper, so the
     * host's onResult always runs on the UI thread, whether the result came from an HTTP callback
     * or a capture screen.
     */
    private void CallEvent(final Gata_EventListener.enmResult result) {
        if (this.gGata_EventListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    SendingProgressDialog dialog;
                    // Goes on only when a dialog exists, is enabled, and is either marked active
                    // or still showing.
                    if (!(PublicVals.getSendingDialog() == null || !(dialog = PublicVals.getSendingDialog()).enabled || (!dialog.active && !dialog.isShowing()))) {
                        // Clears active first, so a later event queues another dismiss only if the
                        // dialog is still showing.
                        dialog.active = false;
                        // The dismiss is posted as a separate message, so it runs after the host's
                        // onResult has returned.
                        new Handler(Looper.getMainLooper()).post(new DismissRunnable(dialog));
                    }
                    wrapper_tools.this.gGata_EventListener.onResult(result);
                }
            });
        }
    }

    /**
     * Maps a liveness outcome to a public result and a message that can be read with
     * getGlobalMessage. Liveness results not listed here, and CHECK_FAIL with an unlisted face
     * result, produce neither an event nor a message; SEND_SUCCESS keeps the message that the
     * upload's handler set.
     */
    @Override
    public void onGetResult(PublicVals.enmliveness_Result livenessResult, PublicVals.enmFaceResult faceResult) {
        switch (livenessResult) {
            case INITError:
                // The event is posted and the text is set right after, so when this runs on the
                // main thread the text is ready before the listener can read it.
                CallEvent(Gata_EventListener.enmResult.LivenessINITError);
                PublicVals.setPendingText("Error in initialization");
                return;
            case INTERNETError:
                CallEvent(Gata_EventListener.enmResult.INTERNETError);
                PublicVals.setPendingText("Internet error");
                return;
            case VPNError:
                CallEvent(Gata_EventListener.enmResult.VPNError);
                PublicVals.setPendingText("VPN error");
                return;
            case CHECK_ERROR:
            case SEND_ERROR:
                CallEvent(Gata_EventListener.enmResult.Error);
                PublicVals.setPendingText("Error sending data");
                return;
            // The server's check of the liveness video: its handler has set the message already.
            case SEND_SUCCESS:
                // Success maps to Success and FaceNotFind to FaceNotFind; every other face result,
                // null included, is reported as Fail.
                CallEvent(faceResult == PublicVals.enmFaceResult.Success ? Gata_EventListener.enmResult.Success
                        : faceResult == PublicVals.enmFaceResult.FaceNotFind ? Gata_EventListener.enmResult.FaceNotFind
                        : Gata_EventListener.enmResult.Fail);
                return;
            case CHECK_FAIL:
                // Switching on a null faceResult throws NullPointerException.
                switch (faceResult) {
                    case FaceNotFind:
                        CallEvent(Gata_EventListener.enmResult.FaceNotFind);
                        PublicVals.setPendingText("Face not found");
                        return;
                    case FaceNotInRect:
                        CallEvent(Gata_EventListener.enmResult.FaceNotInRect);
                        PublicVals.setPendingText("Face not in rect");
                        return;
                    case Ignore:
                        CallEvent(Gata_EventListener.enmResult.Ignore);
                        PublicVals.setPendingText("Ignore");
                        return;
                    case PosError:
                        CallEvent(Gata_EventListener.enmResult.PosError);
                        PublicVals.setPendingText("Pos error");
                        return;
                    case GazeError:
                        CallEvent(Gata_EventListener.enmResult.GazeError);
                        PublicVals.setPendingText("Gaze error");
                        return;
                    case Fail:
                        CallEvent(Gata_EventListener.enmResult.Fail);
                        PublicVals.setPendingText("Fake");
                        return;
                    case TimeOut:
                        CallEvent(Gata_EventListener.enmResult.TimeOut);
                        PublicVals.setPendingText("Timeout error");
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Starts the voice screen from the holder's activity; before Gata_INIT that activity is null
     * and the call throws.
     */
    public void GataVoice_Start() {
        SentenceHolder sentenceHolder = this.gwrapper_voice;
        Intent intent = new Intent(sentenceHolder.activity, VoiceRecording.class);
        sentenceHolder.activity.startActivity(intent);
    }

    /**
     * Starts the card scanner, which leaves the card image in PublicVals' second bitmap that
     * ShowNextFrom and GetParams check.
     */
    public void GataCCR_ReadCard() {
        ActivityHolder activityHolder = this.gwrapper_facecard;
        Intent intent = new Intent(activityHolder.activity, frmCameraCardScanner.class);
        activityHolder.activity.startActivity(intent);
    }

    /**
     * Starts the selfie screen from gActivity; the selfie ends up as PublicVals' frame bitmap,
     * which the selfie wizards check.
     */
    public void GataCCR_TakeSelfie() {
        Intent intent = new Intent(this.gActivity, frm_getSelfie.class);
        this.gActivity.startActivity(intent);
    }

    /**
     * The checks run in a fixed order: the listener is registered first even when start fails,
     * then init, network and VPN are checked. These errors come back only as the return value and
     * never pass through onGetResult, so no event fires for them.
     */
    public PublicVals.enmliveness_Result GataLiveness_Start(boolean serverCheck) {
        ResultDispatcher resultDispatcher = this.gwrapper_liveness;
        PublicVals.setLivenessListener(resultDispatcher);
        if (!resultDispatcher.initialized) {
            return PublicVals.enmliveness_Result.INITError;
        }
        // The server-check flag is stored before the connectivity checks, so it changes even when
        // start then fails.
        resultDispatcher.checked = serverCheck;
        if (!PublicVals.isNetworkConnected(resultDispatcher.activity)) {
            return PublicVals.enmliveness_Result.INTERNETError;
        }
        if (PublicVals.isVpnActive()) {
            return PublicVals.enmliveness_Result.VPNError;
        }
        Intent intent = new Intent(resultDispatcher.activity, camface.class);
        resultDispatcher.activity.startActivity(intent);
        // READYFORCHECK only means the camera screen was launched; the outcome arrives later
        // through the dispatcher and onGetResult.
        return PublicVals.enmliveness_Result.READYFORCHECK;
    }

    /**
     * The form name is recorded before dispatch, so ShowNextFrom sees the step even when launch
     * fails. Show_Form drops GataLiveness_Start's return value, so a wizard liveness step that
     * fails its checks opens no screen and raises no event.
     */
    public void Show_Form(PublicVals.enmFormName formName) {
        this.gCurentFormName = formName;
        switch (formName) {
            case frmEmpty:
            default:
                return;
            case frmLiveness:
                GataLiveness_Start(false);
                return;
            case frmCard:
                GataCCR_ReadCard();
                return;
            case frmVoice:
                GataVoice_Start();
                return;
            case frmSelfie:
                GataCCR_TakeSelfie();
                return;
        }
    }

    /**
     * PNG is lossless, so Bitmap.compress ignores the quality hint; the 100 and 60 passed by
     * callers give the same encoding.
     */
    private byte[] getPNGFromBitmap(Bitmap bitmap, int quality) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Collects the login info set by Show_Wizard, the capture flags, the dynamic password,
     * sentences and device details into one JSON text. A JSONException is printed and the object
     * built so far is still returned. The only caller passes false for hasSound2.
     */
    private String GetJsoneData(boolean hasVideo, boolean hasImage, boolean hasSound, boolean hasSound2) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("userID", PublicVals.getLoginInfo().accountId);
            jSONObject.put("key1", PublicVals.getLoginInfo().accountName);
            jSONObject.put("key2", PublicVals.getLoginInfo().accountToken);
            jSONObject.put("key3", PublicVals.getLoginInfo().accountKey);
            jSONObject.put("hasVideo", hasVideo);
            jSONObject.put("hasImage", hasImage);
            jSONObject.put("hasSound", hasSound);
            jSONObject.put("hasSound2", hasSound2);
            jSONObject.put("password", PublicVals.getPassword());
            jSONObject.put("sentence1", PublicVals.getSentence1());
            jSONObject.put("sentence2", PublicVals.getSentence2());
            jSONObject.put("spoofSolution", PublicVals.getSpoofCheckEnabled());
            // Five values are joined with the literal separator, so an SDK level of 33 gives
            // "33[#,#]" followed by the model, device info, Wi‑Fi MAC address and version, each
            // separated the same way.
            String separator = "[#,#]";
            jSONObject.put("advanced", String.valueOf(Build.VERSION.SDK_INT) + separator + PublicVals.getDeviceModel() + separator + PublicVals.getDeviceInfo() + separator + PublicVals.getWifiMacAddress() + separator + PublicVals.getVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject.toString();
    }

    /**
     * Face verification sends only the dynamic password in its data part; the two images travel as
     * separate parts.
     */
    private String GetJsoneFaceVeriData() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("password", PublicVals.getPassword());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject.toString();
    }

    /**
     * Returns null when a wizard with a liveness step captured no video, or when nothing that the
     * wizard sends was captured. The card-only and voice-only wizards send their image or
     * recording without video. The progress dialog has already been shown by then.
     */
    private RequestParams GetParams() {
        RequestParams requestParams = null;
        // For the five liveness wizards, this guard leaves the frame bytes non-null in the video
        // step below.
        if (PublicVals.getFrameBytes() == null && this.gWizardForms != PublicVals.enmWizardForms.frmCard && this.gWizardForms != PublicVals.enmWizardForms.frmVoice) {
            return null;
        }
        SendingProgressDialog dialog = PublicVals.getSendingDialog();
        // Show and encoding states are posted before the encryption, which runs on the calling
        // thread, so the dialog can appear while the work is under way.
        if (dialog.enabled) {
            dialog.active = true;
            new Handler(Looper.getMainLooper()).post(new ShowRunnable(dialog));
            new Handler(Looper.getMainLooper()).post(new ShowEncodingRunnable(dialog));
        }
        byte[] video = null;
        byte[] image = null;
        byte[] sound = null;
        boolean hasVideo = false;
        boolean hasImage = false;
        boolean hasSound = false;
        // Video is sent only for wizards with a liveness step, and always for them once past the
        // guard above.
        if (this.gWizardForms == PublicVals.enmWizardForms.frmCardLiveness || this.gWizardForms == PublicVals.enmWizardForms.frmCardLivenessVoice || this.gWizardForms == PublicVals.enmWizardForms.frmLivenessVoice || this.gWizardForms == PublicVals.enmWizardForms.frmSelfieLiveness || this.gWizardForms == PublicVals.enmWizardForms.frmLiveness) {
            hasVideo = true;
            video = CryptoUtils.encryptBytes(PublicVals.getFrameBytes());
            WriteToFile(video, "VideoEncode.mp4");
        }
        // A card image (second bitmap) is sent whenever it exists, whatever the wizard. Without
        // one, the selfie or frame bitmap is sent only in the four listed wizards; for example,
        // frmSelfieLiveness with no card sends the selfie frame.
        if (PublicVals.getSecondBitmap() != null || (PublicVals.getFrameBitmap() != null && (this.gWizardForms == PublicVals.enmWizardForms.frmCardLivenessVoice || this.gWizardForms == PublicVals.enmWizardForms.frmCardLiveness || this.gWizardForms == PublicVals.enmWizardForms.frmSelfieLiveness || this.gWizardForms == PublicVals.enmWizardForms.frmCard))) {
            hasImage = true;
            if (PublicVals.getSecondBitmap() != null) {
                image = CryptoUtils.encryptBytes(getPNGFromBitmap(PublicVals.getSecondBitmap(), 100));
            } else {
                image = CryptoUtils.encryptBytes(getPNGFromBitmap(PublicVals.getFrameBitmap(), 60));
            }
            WriteToFile(image, "CardEncode.png");
        }
        // Sound needs both recorded bytes and a wizard with a voice step, so the recording of a
        // voice-less wizard is never sent.
        if (PublicVals.getVoiceBytes() != null && (this.gWizardForms == PublicVals.enmWizardForms.frmCardLivenessVoice || this.gWizardForms == PublicVals.enmWizardForms.frmLivenessVoice || this.gWizardForms == PublicVals.enmWizardForms.frmVoice)) {
            hasSound = true;
            sound = CryptoUtils.encryptBytes(PublicVals.getVoiceBytes());
            WriteToFile(sound, "SoundEncode1.wav");
        }
        if (dialog.enabled) {
            // Switches the dialog to its sending state once all encryption has finished.
            new Handler(Looper.getMainLooper()).post(new ShowSendingRunnable(dialog));
        }
        // Each part is added when it was captured; nothing captured means nothing is sent.
        if (hasVideo || hasImage || hasSound) {
            requestParams = new RequestParams();
            if (hasImage) {
                // Parts use fixed placeholder file names; the field names image, video, sound and
                // data are what the server receives.
                requestParams.put("image", new ByteArrayInputStream(image), "xxx.png");
            }
            if (hasVideo) {
                requestParams.put("video", new ByteArrayInputStream(video), "xxx.mp4");
            }
            if (hasSound) {
                requestParams.put("sound", new ByteArrayInputStream(sound), "xxx.wav");
            }
            WriteToFile(CryptoUtils.encryptString(GetJsoneData(hasVideo, hasImage, hasSound, false)).getBytes(), "data.txt");
            // The data part is the encrypted JSON whose has* flags match exactly the parts added
            // above.
            requestParams.put("data", CryptoUtils.encryptString(GetJsoneData(hasVideo, hasImage, hasSound, false)));
        }
        return requestParams;
    }

    private void WriteToFile(byte[] data, String fileName) {
    }

    /**
     * Both images are required: the card is the second bitmap and the selfie is the frame bitmap.
     * If either is missing this returns null and EndOfWizard sends nothing. Unlike GetParams, it
     * shows no progress dialog.
     */
    private RequestParams GetCardSelfieParams() {
        if (PublicVals.getSecondBitmap() == null || PublicVals.getFrameBitmap() == null) {
            return null;
        }
        byte[] card = CryptoUtils.encryptBytes(getPNGFromBitmap(PublicVals.getSecondBitmap(), 100));
        byte[] selfie = CryptoUtils.encryptBytes(getPNGFromBitmap(PublicVals.getFrameBitmap(), 60));
        RequestParams requestParams = new RequestParams();
        requestParams.put("image1", new ByteArrayInputStream(card), "card.png");
        requestParams.put("image2", new ByteArrayInputStream(selfie), "selfie.png");
        requestParams.put("data", CryptoUtils.encryptString(GetJsoneFaceVeriData()));
        return requestParams;
    }

    /**
     * Turns a spoof flag into text for the failure messages: true gives "Spoof", false gives
     * "Real".
     */
    private String BoolStr(boolean spoof) {
        return spoof ? "Spoof" : "Real";
    }

    /**
     * Posts the liveness upload to the register-user URL. The handler sets the dialog's result
     * state when the request finishes and maps each reply to a pending text and an event.
     * Exceptions thrown while setting up the request are reported as SendError.
     */
    private void PostLivenessDataCode(RequestParams requestParams) {
        try {
            String registerUserUrl = ApiClient.getRegisterUserUrl();
            SendingProgressDialog dialog = PublicVals.getSendingDialog();
            if (dialog.enabled) {
                new Handler(Looper.getMainLooper()).post(new ShowSendingRunnable(dialog));
            }
            // The host package name is sent as the "site" header; extra headers come from
            // setOtherWebServiceParams.
            ApiClient.getHttpClient().addHeader("site", PublicVals.getAppPackage());
            if (PublicVals.getHeaderCount() > 0) {
                // getHeaderNames and getHeaderValues must each hold at least getHeaderCount entries,
                // or indexing throws and the outer catch reports SendError.
                for (int i = 0; i < PublicVals.getHeaderCount(); i++) {
                    ApiClient.getHttpClient().addHeader(PublicVals.getHeaderNames()[i], PublicVals.getHeaderValues()[i]);
                }
            }
            ApiClient.postRequest(registerUserUrl, "", requestParams, new JsonHttpResponseHandler() {
                @Override
                public final void onStart() {
                    super.onStart();
                }

                @Override
                public final void onFinish() {
                    SendingProgressDialog dialog = PublicVals.getSendingDialog();
                    if (dialog.enabled) {
                        new Handler(Looper.getMainLooper()).post(new ShowResultRunnable(dialog));
                    }
                }

                @Override
                public final void onSuccess(int statusCode, Header[] headers, JSONObject jSONObject) {
                    try {
                        // Only sysID is decrypted and its result is not kept; a missing sysID is
                        // printed and success is still reported.
                        FaceSDKNative.DecryptData(jSONObject.getString("sysID"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Any successful JSON reply counts as real; nothing else in the body is
                    // examined.
                    PublicVals.setPendingText("*** REAL ***");
                    wrapper_tools.this.CallEvent(Gata_EventListener.enmResult.Success);
                }

                @Override
                public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Used when the failure body is not JSON: the text combines the status code,
                    // the raw body and the throwable's message.
                    PublicVals.setPendingText("Error Sending Data!!!\nstatusCode:" + String.valueOf(statusCode) + "\n" + responseString + "\n" + throwable.getMessage());
                    wrapper_tools.this.CallEvent(Gata_EventListener.enmResult.SendError);
                }

                @Override
                public final void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jSONObject) {
                    // A failure with no JSON body is reported as TimeOut, whatever its cause.
                    if (jSONObject == null) {
                        PublicVals.setPendingText("Time out...");
                        wrapper_tools.this.CallEvent(Gata_EventListener.enmResult.TimeOut);
                        return;
                    }
                    String message = "";
                    try {
                        // hasError, statusCode and statusMessage are required; a missing key
                        // throws and ends in the catch below as SendError.
                        boolean hasError = jSONObject.getBoolean("hasError");
                        message = "statusCode: " + String.valueOf(jSONObject.getInt("statusCode")) + "\nstatusMessage: " + jSONObject.getString("statusMessage") + "\nhasError :" + String.valueOf(jSONObject.getBoolean("hasError")) + "\n";
                        JSONObject data;
                        // org.json's getJSONObject throws instead of returning null, so a missing
                        // data, liveness or faceVerification object goes to the catch and
                        // SendError, not to the Fail paths.
                        if (hasError && (data = jSONObject.getJSONObject("data")) != null) {
                            JSONObject liveness = data.getJSONObject("liveness");
                            // Spoof details depend on sessionMode. Mode 1 adds the IQAJ, IQAP,
                            // printed and DA lines, mode 2 adds IQAJ, IQAP and printed, mode 3
                            // adds the new IQA line and DA, and any other mode adds only the new
                            // IQA line.
                            if (liveness != null && liveness.getBoolean("isSpoof")) {
                                message = message + "isFaceFound: " + String.valueOf(liveness.getBoolean("isFaceFound")) + "\nisSpoof: " + wrapper_tools.this.BoolStr(liveness.getBoolean("isSpoof")) + "\n";
                                if (PublicVals.sessionMode != 1 && PublicVals.sessionMode != 2) {
                                    message = message + "isNewIQA_Spoof: " + wrapper_tools.this.BoolStr(liveness.getBoolean("isIQAJSpoof")) + "\n";
                                } else {
                                    message = message + "isIQAJSpoof: " + wrapper_tools.this.BoolStr(liveness.getBoolean("isIQAJSpoof")) + "\nisIQAPSpoof: " + wrapper_tools.this.BoolStr(liveness.getBoolean("isIQAPSpoof")) + "\nisPrinted: " + wrapper_tools.this.BoolStr(liveness.getBoolean("isPrinted")) + "\n";
                                }
                                if (PublicVals.sessionMode == 1 || PublicVals.sessionMode == 3) {
                                    message = message + "isDASpoof: " + wrapper_tools.this.BoolStr(liveness.getBoolean("isDASpoof")) + "\nscoreDA: " + String.valueOf(liveness.getDouble("scoreDA")) + "\n";
                                }
                                PublicVals.setPendingText(message);
                                wrapper_tools.this.CallEvent(Gata_EventListener.enmResult.Fail);
                                return;
                            }
                            JSONObject faceVerification = data.getJSONObject("faceVerification");
                            // A verification index of 0 never enters this block, so a failure
                            // reply carrying 0 ends as the generic Fail with the status summary
                            // below.
                            if (faceVerification != null && faceVerification.getInt("resultIndex") != 0) {
                                int resultIndex = faceVerification.getInt("resultIndex");
                                Gata_EventListener.enmResult result = Gata_EventListener.enmResult.Fail;
                                String text = "";
                                // Index -2 maps to FaceNotFound2, -1 to FaceNotFound1, 1 to
                                // BelongSamePerson, 2 to BelongDifferentPerson and 3 to NotVERIFY.
                                if (resultIndex != -2) {
                                    if (resultIndex != -1) {
                                        if (resultIndex != 0) {
                                            if (resultIndex != 1) {
                                                if (resultIndex != 2) {
                                                    if (resultIndex != 3) {
                                                        // Any other index reports Fail with an empty
                                                        // message.
                                                        PublicVals.setPendingText(text);
                                                        wrapper_tools.this.CallEvent(result);
                                                        return;
                                                    }
                                                    text = "2 faces belong to the different people.";
                                                    result = Gata_EventListener.enmResult.FaceVerification_NotVERIFY;
                                                } else {
                                                    text = "2 faces belong to the different people probabely.";
                                                    result = Gata_EventListener.enmResult.FaceVerification_BelongDifferentPerson;
                                                }
                                            } else {
                                                text = "2 faces belong to the same person probabely.";
                                                result = Gata_EventListener.enmResult.FaceVerification_BelongSamePerson;
                                            }
                                        } else {
                                            text = "2 faces belong to the same person.";
                                            result = Gata_EventListener.enmResult.FaceVerification_VerifySuccess;
                                        }
                                    } else {
                                        text = "The face was not found in the first photo.";
                                        result = Gata_EventListener.enmResult.FaceVerification_FaceNotFound1;
                                    }
                                } else {
                                    text = "The face was not found in the second photo.";
                                    result = Gata_EventListener.enmResult.FaceVerification_FaceNotFound2;
                                }
                                PublicVals.setPendingText(text);
                                wrapper_tools.this.CallEvent(result);
                                return;
                            }
                        }
                        // Reached when hasError is false or the liveness is not a spoof and no
                        // verification index applies; the status summary goes out as a plain Fail.
                        PublicVals.setPendingText(message);
                        wrapper_tools.this.CallEvent(Gata_EventListener.enmResult.Fail);
                    } catch (JSONException e) {
                        try {
                            // statusCode is read as a string here. If this also throws, the
                            // message keeps whatever was built before the first exception, which
                            // is empty when the failure came from the first reads.
                            message = "JstatusCode:" + jSONObject.getString("statusCode") + "\nstatusMessage:" + jSONObject.getString("statusMessage");
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                        PublicVals.setPendingText(message);
                        wrapper_tools.this.CallEvent(Gata_EventListener.enmResult.SendError);
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // Covers failures before the request is queued, such as header arrays shorter than the
            // header count; the exception message becomes the pending text.
            e.printStackTrace();
            PublicVals.setPendingText(e.getMessage());
            CallEvent(Gata_EventListener.enmResult.SendError);
        }
    }

    /**
     * Posts the card and selfie to the verify-faces URL. Unlike the liveness upload, it adds no
     * site or custom headers, and its onFinish leaves the dialog alone.
     */
    private void PostFaceVeri(RequestParams requestParams) {
        try {
            ApiClient.postRequest(ApiClient.getVerifyFacesUrl(), "", requestParams, new JsonHttpResponseHandler() {
                @Override
                public final void onStart() {
                    super.onStart();
                }

                @Override
                public final void onFinish() {
                }

                @Override
                public final void onSuccess(int statusCode, Header[] headers, JSONObject jSONObject) {
                    try {
                        FaceSDKNative.DecryptData(jSONObject.getString("sysID"));
                        // The reply's data field is decrypted natively and parsed, and its own
                        // data string is then parsed again into the verification object.
                        JSONObject reply = new JSONObject(FaceSDKNative.DecryptData(jSONObject.getString("data")));
                        // These values are not kept, but each read throws when its key is missing,
                        // and the catch below only prints, so no event is raised and the message
                        // stays unchanged.
                        reply.getInt("statusCode");
                        reply.getString("statusMessage");
                        reply.getBoolean("hasError");
                        JSONObject data = new JSONObject(reply.getString("data"));
                        int resultIndex = data.getInt("resultIndex");
                        data.getString("resultMessage");
                        data.getInt("similarPercent");
                        String text = "";
                        Gata_EventListener.enmResult result = Gata_EventListener.enmResult.Fail;
                        // Same mapping as the liveness failure path, but here index 0 is reachable
                        // and gives VerifySuccess; an unknown index leaves Fail with an empty
                        // message.
                        switch (resultIndex) {
                            case -2:
                                text = "The face was not found in the second photo.";
                                result = Gata_EventListener.enmResult.FaceVerification_FaceNotFound2;
                                break;
                            case -1:
                                text = "The face was not found in the first photo.";
                                result = Gata_EventListener.enmResult.FaceVerification_FaceNotFound1;
                                break;
                            case 0:
                                text = "2 faces belong to the same person.";
                                result = Gata_EventListener.enmResult.FaceVerification_VerifySuccess;
                                break;
                            case 1:
                                text = "2 faces belong to the same person probabely.";
                                result = Gata_EventListener.enmResult.FaceVerification_BelongSamePerson;
                                break;
                            case 2:
                                text = "2 faces belong to the different people probabely.";
                                result = Gata_EventListener.enmResult.FaceVerification_BelongDifferentPerson;
                                break;
                            case 3:
                                text = "2 faces belong to the different people.";
                                result = Gata_EventListener.enmResult.FaceVerification_NotVERIFY;
                                break;
                            default:
                                break;
                        }
                        PublicVals.setPendingText(text);
                        wrapper_tools.this.CallEvent(result);
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }

                @Override
                public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    PublicVals.setPendingText("Error Sending Data!!!\nstatusCode:" + String.valueOf(statusCode) + "\n" + responseString + "\n" + throwable.getMessage());
                    wrapper_tools.this.CallEvent(Gata_EventListener.enmResult.SendError);
                }

                @Override
                public final void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jSONObject) {
                    // As in the liveness handler, a failure without a JSON body counts as TimeOut.
                    if (jSONObject == null) {
                        PublicVals.setPendingText("Time out...");
                        wrapper_tools.this.CallEvent(Gata_EventListener.enmResult.TimeOut);
                        return;
                    }
                    JSONObject data;
                    String message = "";
                    try {
                        boolean hasError = jSONObject.getBoolean("hasError");
                        message = "statusCode: " + String.valueOf(jSONObject.getInt("statusCode")) + "\nstatusMessage: " + jSONObject.getString("statusMessage") + "\nhasError :" + String.valueOf(jSONObject.getBoolean("hasError")) + "\n";
                        if (hasError && (data = jSONObject.getJSONObject("data")) != null) {
                            JSONObject liveness = data.getJSONObject("liveness");
                            // Lists all seven liveness fields whatever the session mode, unlike
                            // the liveness upload; a missing field throws and is reported as
                            // SendError.
                            if (liveness != null) {
                                message = ((((((message + "isFaceFound: " + String.valueOf(liveness.getBoolean("isFaceFound")) + "\n") + "isSpoof: " + wrapper_tools.this.BoolStr(liveness.getBoolean("isSpoof")) + "\n") + "isIQAJSpoof: " + wrapper_tools.this.BoolStr(liveness.getBoolean("isIQAJSpoof")) + "\n") + "isIQAPSpoof: " + wrapper_tools.this.BoolStr(liveness.getBoolean("isIQAPSpoof")) + "\n") + "isPrinted: " + wrapper_tools.this.BoolStr(liveness.getBoolean("isPrinted")) + "\n") + "isDASpoof: " + wrapper_tools.this.BoolStr(liveness.getBoolean("isDASpoof")) + "\n") + "scoreDA: " + String.valueOf(liveness.getDouble("scoreDA")) + "\n";
                            }
                        }
                        PublicVals.setPendingText(message);
                        // With valid status keys, every failure here is reported as Fail,
                        // including replies with no liveness details.
                        wrapper_tools.this.CallEvent(Gata_EventListener.enmResult.Fail);
                    } catch (JSONException e) {
                        try {
                            message = "JstatusCode:" + jSONObject.getString("statusCode") + "\nstatusMessage:" + jSONObject.getString("statusMessage");
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                        PublicVals.setPendingText(message);
                        wrapper_tools.this.CallEvent(Gata_EventListener.enmResult.SendError);
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            PublicVals.setPendingText(e.getMessage());
            CallEvent(Gata_EventListener.enmResult.SendError);
        }
    }

    /**
     * frmSelfieCard goes to face verification, and every other wizard goes to the liveness upload.
     * Params are built on the calling thread, but the post itself is always queued on the main
     * looper. Null params mean nothing is sent and no event is raised. The wizard ends here, so a
     * screen started on its own afterwards has no next step.
     */
    public void EndOfWizard() {
        if (this.gWizardForms != PublicVals.enmWizardForms.frmSelfieCard) {
            // GetParams runs synchronously on the caller's thread, including the encryption; only
            // the network post is deferred.
            final RequestParams params = GetParams();
            if (params != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        wrapper_tools.this.PostLivenessDataCode(params);
                    }
                });
            }
        } else {
            final RequestParams params = GetCardSelfieParams();
            if (params != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        wrapper_tools.this.PostFaceVeri(params);
                    }
                });
            }
        }
        // Cleared whether or not params were built, so a capture screen that reports again
        // afterwards cannot start a second upload.
        this.gWizardForms = null;
    }

    /**
     * Moves to the next step only when the step just finished produced its data: second bitmap for
     * card, frame bytes for liveness, frame bitmap for selfie. Otherwise the wizard stays where it
     * is and raises no event. Single-step wizards go straight to EndOfWizard. A screen started on
     * its own, outside a wizard, has no next step.
     */
    public void ShowNextFrom() {
        if (this.gWizardForms == null) {
            return;
        }
        switch (this.gWizardForms) {
            case frmLiveness:
            case frmVoice:
            case frmCard:
                EndOfWizard();
                return;
            case frmLivenessVoice:
                // Liveness then voice: the voice screen opens only once liveness frame bytes
                // exist, and finishing voice ends the wizard.
                switch (this.gCurentFormName) {
                    case frmLiveness:
                        if (PublicVals.getFrameBytes() != null) {
                            Show_Form(PublicVals.enmFormName.frmVoice);
                            return;
                        }
                        return;
                    case frmVoice:
                        EndOfWizard();
                        return;
                    default:
                        return;
                }
            case frmCardLiveness:
                // If the card step produced no second bitmap, neither branch matches and the
                // wizard waits at the card step.
                if (this.gCurentFormName == PublicVals.enmFormName.frmCard && PublicVals.getSecondBitmap() != null) {
                    Show_Form(PublicVals.enmFormName.frmLiveness);
                } else if (this.gCurentFormName == PublicVals.enmFormName.frmLiveness) {
                    // The liveness step ends the wizard even without frame bytes; GetParams then
                    // returns null and nothing is sent.
                    EndOfWizard();
                }
                return;
            case frmCardLivenessVoice:
                // Full path: card, then liveness, then voice, then EndOfWizard, with each move
                // guarded by the data of the step before.
                switch (this.gCurentFormName) {
                    case frmCard:
                        if (PublicVals.getSecondBitmap() != null) {
                            Show_Form(PublicVals.enmFormName.frmLiveness);
                            return;
                        }
                        return;
                    case frmLiveness:
                        if (PublicVals.getFrameBytes() != null) {
                            Show_Form(PublicVals.enmFormName.frmVoice);
                            return;
                        }
                        return;
                    case frmVoice:
                        EndOfWizard();
                        return;
                    default:
                        return;
                }
            case frmSelfieLiveness:
                if (this.gCurentFormName == PublicVals.enmFormName.frmSelfie && PublicVals.getFrameBitmap() != null) {
                    Show_Form(PublicVals.enmFormName.frmLiveness);
                } else if (this.gCurentFormName == PublicVals.enmFormName.frmLiveness) {
                    EndOfWizard();
                }
                return;
            case frmSelfieCard:
                // Selfie first, then card; finishing the card ends the wizard without checking the
                // card bitmap, and GetCardSelfieParams then returns null if it is missing.
                if (this.gCurentFormName == PublicVals.enmFormName.frmSelfie && PublicVals.getFrameBitmap() != null) {
                    Show_Form(PublicVals.enmFormName.frmCard);
                } else if (this.gCurentFormName == PublicVals.enmFormName.frmCard) {
                    EndOfWizard();
                }
                return;
            default:
                return;
        }
    }

    /**
     * The steps run in order: store the wizard and login info, request sentences, clear earlier
     * captures, then open the first screen. The login info set here is read by GetJsoneData when
     * the upload is built.
     */
    public void Show_Wizard(PublicVals.enmWizardForms wizardForms, String accountId, String accountName, String accountToken, String accountKey) {
        this.gWizardForms = wizardForms;
        PublicVals.setLoginInfo(accountId, accountName, accountToken, accountKey);
        PublicVals.resetSentenceIndex();
        try {
            PublicVals.setSentence("", "");
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("language", "en");
            byte[] bytes = jSONObject.toString().getBytes();
            // The language request body is encrypted by the native SDK and posted asynchronously.
            // The first screen opens without waiting for the reply, and any exception here is only
            // printed so the wizard still starts.
            String encrypted = FaceSDKNative.EncryptWithCPassword(bytes, bytes.length);
            RequestParams requestParams = new RequestParams();
            requestParams.put("data", encrypted);
            ApiClient.postRequest(ApiClient.getSentencesUrl(), "", requestParams, new SentencesResponseHandler());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clears every captured value so the null checks in ShowNextFrom and GetParams see only
        // this wizard's captures.
        PublicVals.setBitmaps(null, null);
        PublicVals.setFrameBitmap(null);
        PublicVals.setFrameBytes(null);
        PublicVals.setVoiceData(null, PublicVals.enmVoiceRecord.RecError);
        PublicVals.setSnapshot(null);
        // Card wizards start with the card and selfie wizards with the selfie. A null wizard
        // throws NullPointerException here, after the captures have already been cleared.
        switch (this.gWizardForms) {
            case frmLiveness:
                Show_Form(PublicVals.enmFormName.frmLiveness);
                return;
            case frmCard:
                Show_Form(PublicVals.enmFormName.frmCard);
                return;
            case frmVoice:
                Show_Form(PublicVals.enmFormName.frmVoice);
                return;
            case frmCardLiveness:
                Show_Form(PublicVals.enmFormName.frmCard);
                return;
            case frmLivenessVoice:
                Show_Form(PublicVals.enmFormName.frmLiveness);
                return;
            case frmCardLivenessVoice:
                Show_Form(PublicVals.enmFormName.frmCard);
                return;
            case frmSelfieLiveness:
                Show_Form(PublicVals.enmFormName.frmSelfie);
                return;
            case frmSelfieCard:
                Show_Form(PublicVals.enmFormName.frmSelfie);
                return;
            default:
                return;
        }
    }

    /**
     * PostLivenessDataCode adds these headers to every liveness upload; the face verification
     * upload does not use them.
     */
    public void setOtherWebServiceParams(String[] headerNames, String[] headerValues) {
        PublicVals.setHeaders(headerNames, headerValues);
    }

    /**
     * Opens the selfie screen from any activity without setting gCurentFormName, so wizard
     * progress is not moved.
     */
    public void Show_Selfie(Activity activity) {
        activity.startActivity(new Intent(activity, frm_getSelfie.class));
    }

    /**
     * Returns the snapshot kept in PublicVals; Show_Wizard sets it to null at the start of each
     * wizard.
     */
    public static Bitmap getSimapleFrame() {
        return PublicVals.getSnapshot();
    }

    /**
     * Takes effect only when called after Gata_INIT, which sets mode 1; the liveness upload's
     * failure message reads the mode.
     */
    public static void setEngineMODE(int mode) {
        PublicVals.setSessionMode(mode);
    }

    /**
     * Reads the text that onGetResult and the upload handlers left in PublicVals, so it belongs in
     * the host's onResult.
     */
    public static String getGlobalMessage() {
        return PublicVals.consumePendingText();
    }

    public static boolean getShowLogos() {
        return PublicVals.isLegacyCamera();
    }

    public static void setApplicationID(int id) {
        PublicVals.setBrand(id);
    }

    public static int getApplicationID() {
        return PublicVals.getBrand();
    }

    public static void setLanguage(int language) {
        PublicVals.setLanguage(language);
    }

    public static int getLanguage() {
        return PublicVals.getLanguage();
    }
}
