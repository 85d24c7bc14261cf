package com.quadatix.detect_voice;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadatix.othertools.PublicVals;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.ByteArrayOutputStream;

/**
 * Screen that records about seven seconds of microphone audio as WAV and passes it on through
 * onVoiceResult before moving to the next form.
 */
public class VoiceRecording extends Activity implements VoiceResultListener {

    private boolean recording = false;// is recording
    private AudioRecorder audioRecorder = null;//Audios Recorder
    private ImageButton recordButton = null;// record start button
    private TextView textView;//Text that needs to be read by the user
    private VoiceResultListener listener = null;// Event interface

    //circled progress bar
    int progress = 0;
    Handler handler = new Handler();
    CircularProgressBar progressBar;
    private CountDownTimer timer = null;
    private ImageView logoImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(PublicVals.getResourceId("layout", "activity_voice_recoring"));

        //record Button
        recordButton = findViewById(PublicVals.getResourceId("id", "btnRecord"));

        //textView
        textView = findViewById(PublicVals.getResourceId("id", "textshow"));
        // The sentence the user must read aloud comes from PublicVals when the screen is created.
        textView.setText(PublicVals.nextSentence());

        //circled progress bar
        progressBar = findViewById(PublicVals.getResourceId("id", "progressBar"));

        logoImage = findViewById(PublicVals.getResourceId("id", "imgLogo"));
        logoImage.setBackground(PublicVals.getLogoDrawable(this));

        //Event interface
        listener = this;
    }

    /**
     * Every exit path funnels through here, so the listener is told once and the activity always
     * hands over to the next step.
     */
    private void finishWithResult(byte[] wav, PublicVals.enmVoiceRecord result) {

        if (listener != null) {
            listener.onVoiceResult(wav, result);
        }

        PublicVals.finishAndNext(this);
    }

    @Override
    public void onBackPressed() {

        // Stops the recorder first so the microphone is released; ignore=true discards the audio
        // because the result is RecIgnore.
        if (recording) {
            stopRecording(true);
        }

        finishWithResult(null, PublicVals.enmVoiceRecord.RecIgnore);
    }

    private void cancelTimer() {

        if (timer != null) {
            timer.cancel();
            timer = null;
            System.gc();
        }
    }

    /**
     * With ignore false this also finishes the activity with the result, so callers must not call
     * finishWithResult again afterwards.
     */
    final void stopRecording(boolean ignore) {

        //reset record button
        recording = false;//is recording
        progressBar.setVisibility(View.INVISIBLE);//remove progress bar

        cancelTimer();//cancel time

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//set background colour
            recordButton.setBackground(getResources().getDrawable(PublicVals.getResourceId("drawable", "speech_record"), getTheme()));
        }

        // audioRecorder must be non-null here; stop() is only reached while recording is true,
        // which onclick_Recorde sets after creating it.
        ByteArrayOutputStream wav = audioRecorder.stop();
        audioRecorder = null;

        if (ignore) {
            return;
        }
        // The WAV stream is stored in PublicVals before being read back, so later code can fetch
        // the same buffer.
        PublicVals.setVoiceBuffer(wav);

        //call event & finish voice recording from
        if (listener != null) {
            // A null buffer (WAV build failed) is reported as RecError instead of success.
            if (PublicVals.getVoiceBuffer() != null) {
                finishWithResult(PublicVals.getVoiceBuffer().toByteArray(), PublicVals.enmVoiceRecord.RecSuccess);
            } else {
                finishWithResult(null, PublicVals.enmVoiceRecord.RecError);
            }
        }
    }

    //"Start recording Button" click event
    public void onclick_Recorde(final View view) {

        if (!recording) {//start the recording if not started yet
            recording = true;
            // Clears any earlier recording so a stale buffer is never reported for this attempt.
            PublicVals.setVoiceBuffer(null);

            //set Button background colours
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                recordButton.setBackground(getResources().getDrawable(PublicVals.getResourceId("drawable", "speech_stop"), getTheme()));
            }

            //START recording
            {
                audioRecorder = new AudioRecorder();
                audioRecorder.start();
            }

            //START Timer "reset progress bar" & "inisialize timer & launch"
            {

                progressBar.setVisibility(View.VISIBLE);
                // The bar advances 14 per tick at one tick per second over seven seconds.
                progress = 0;

                //define timer
                if (timer == null) {

                    //Initialise timer
                    timer = new CountDownTimer(7000, 1000) {

                        @Override
                        public void onTick(long l) {

                            // Roughly seven ticks times 14 gives about 98 rather than a full 100.
                            progress = progress + 14;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    progressBar.setProgress(progress);
                                }
                            });
                        }

                        @Override
                        public void onFinish() {

                            progressBar.setVisibility(View.INVISIBLE);
                            progressBar.setProgress(0);
                            // When the seven seconds run out, recording stops and the result is
                            // delivered as if the user pressed stop.
                            stopRecording(false);
                        }
                    };

                    //launch timer
                    timer.start();
                } else {
                    //launch timer
                    timer.start();
                }
            }
        }
        //Stop recording if stared the recording
        else {
            // A second press stops early and submits whatever was captured so far.
            stopRecording(false);
        }
    }

    //"Close Button" click event "remove timer & finish voice recording activity"
    public void onclick_VoiceFrameClose(View view) {

        if (recording) {
            stopRecording(true);
        }
        finishWithResult(null, PublicVals.enmVoiceRecord.RecIgnore);
    }

    // Leaving the screen while recording stops the recorder and its timer, so the microphone is
    // released.
    @Override
    protected void onDestroy() {
        if (recording) {
            stopRecording(true);
        }
        super.onDestroy();
    }

    //"Website logo" click event "open URL"
    public void onclick_Voicewebsite(View view) {
        PublicVals.openWebsite(this);
    }

    /**
     * This activity is its own listener, so results end up in PublicVals.setVoiceData.
     */
    @Override
    public void onVoiceResult(byte[] wave, PublicVals.enmVoiceRecord result) {

        PublicVals.setVoiceData(wave, result);
    }
}
