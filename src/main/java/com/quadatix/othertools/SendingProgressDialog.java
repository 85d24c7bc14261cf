/*
 * Shows a four-step progress dialog: four buttons act as step markers and a text view shows the
 * current step's message. The Show*Runnable classes mark a step by coloring its button and storing
 * it in selectedButton. A BlinkTask on one static Timer then fires every second and posts to the
 * main looper, which fills earlier markers according to highlightCount and toggles the selected
 * marker. reset clears the markers, and onStart and onStop schedule and cancel the task.
 */
package com.quadatix.othertools;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public final class SendingProgressDialog extends Dialog {

    /**
     * When false, onCreate, reset and both levels of BlinkTask.run return at once, so the views
     * are never looked up.
     */
    public boolean enabled = true;
    /**
     * Callers must set this true for BlinkTask to post anything, since the constructor sets it
     * false.
     */
    public boolean active = false;
    Button btnSep1;
    Button btnSep2;
    Button btnSep3;
    Button btnSep4;
    Button selectedButton = null;
    TextView messageView;
    /**
     * Values 2, 3 and 4 make each blink fill the first one, two or three markers; -1 and any other
     * value fill none.
     */
    private int highlightCount = -1;
    private int pendingIndex = -1;
    /**
     * Shared by every dialog instance; each dialog that shows has one BlinkTask on this one timer
     * thread.
     */
    private static Timer timer = new Timer();
    private TimerTask blinkTask;

    int highlightColor = Color.parseColor("#FFEB3B");
    private int resetColor = Color.WHITE;

    public SendingProgressDialog(Activity a) {
        super(a);
        active = false;
        highlightCount = -1;
        pendingIndex = -1;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (enabled == false) return;

        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(PublicVals.getResourceId("layout", "sendingprogressbar"));


        btnSep1 = findViewById(PublicVals.getResourceId("id", "btnSep1"));
        btnSep2 = findViewById(PublicVals.getResourceId("id", "btnSep2"));
        btnSep3 = findViewById(PublicVals.getResourceId("id", "btnSep3"));
        btnSep4 = findViewById(PublicVals.getResourceId("id", "btnSep4"));

        messageView = findViewById(PublicVals.getResourceId("id", "txtMessages"));
        selectedButton = null;
        reset();

        // First blink runs one second after creation, then repeats every second until the dialog
        // is dismissed; each later show starts it again.
        if (timer != null)
            timer.schedule(blinkTask = new BlinkTask(), 1000, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Schedules only when no task is pending, so the first show after onCreate does not add a
        // second task; onStop clears the field for the next show.
        if (timer != null && blinkTask == null)
            timer.schedule(blinkTask = new BlinkTask(), 1000, 1000);
    }

    @Override
    protected void onStop() {
        // Cancelling only this TimerTask stops its runs without stopping the shared timer thread
        // that other dialogs use.
        if (blinkTask != null) {
            blinkTask.cancel();
            blinkTask = null;
        }
        super.onStop();
    }

    /**
     * Needs onCreate to have run first, because it uses the views found there; ShowRunnable calls
     * it right after show.
     */
    public void reset() {
        if (enabled == false) return;
        btnSep1.setBackgroundColor(resetColor);
        btnSep2.setBackgroundColor(resetColor);
        btnSep3.setBackgroundColor(resetColor);
        btnSep4.setBackgroundColor(resetColor);
        selectedButton = null;
        highlightCount = -1;
        pendingIndex = -1;

        messageView.setText("");

    }

    // Toggles the selected button's color every second on the main thread
    final class BlinkTask extends TimerTask {
        /**
         * Runs on the timer thread, so it only checks state here and hands all view changes to the
         * main thread.
         */
        public final void run() {
            if (enabled == false) return;
            if (active && isShowing()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public final void run() {
                        if (enabled == false) return;
                        // Checked again on the main thread because the dialog may close between
                        // the post and this run.
                        if ((isShowing()) && (selectedButton != null)) {
                            switch (highlightCount) {
                                case 2:
                                    btnSep1.setBackgroundColor(highlightColor);
                                    break;
                                case 3:
                                    btnSep1.setBackgroundColor(highlightColor);
                                    btnSep2.setBackgroundColor(highlightColor);


                                    break;
                                case 4:
                                    btnSep1.setBackgroundColor(highlightColor);
                                    btnSep2.setBackgroundColor(highlightColor);
                                    btnSep3.setBackgroundColor(highlightColor);
                                    break;
                            }

                            if (selectedButton != null) {
                                Object tag = selectedButton.getTag();
                                // A null or 0 tag means the button is lit, so it sets tag 1 and
                                // paints white; otherwise it sets 0 and repaints the highlight,
                                // alternating each second.
                                if ((tag == null) || (((Integer) tag).intValue() == 0)) {
                                    selectedButton.setTag(1);
                                    selectedButton.setBackgroundColor(resetColor);
                                    return;
                                }

                                selectedButton.setTag(0);
                                selectedButton.setBackgroundColor(highlightColor);

                            }

                        }
                    }
                });
            }


        }
    }


}
