/*
 * Plain public-field holder for a text that starts empty, a token and an activity.
 */
package com.quadatix.detect_voice;

import android.app.Activity;

public final class SentenceHolder {

    public String text = "";
    public String token;
    public Activity activity = null;
}
