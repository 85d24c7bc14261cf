/*
 * Holds one public, mutable Activity reference that starts out null.
 */
package com.quadatix.detect_cardface;

import android.app.Activity;

public final class ActivityHolder {
    public Activity activity = null;
}
