/*
 * Shows the progress dialog, then clears its markers and message; reset needs the views that show
 * creates.
 */
package com.quadatix.othertools;

public final class ShowRunnable implements Runnable
{

    final SendingProgressDialog owner;

    public ShowRunnable(SendingProgressDialog dialog) {

        this.owner = dialog;
    }

    public void run() {
        this.owner.show();
        this.owner.reset();
    }
}
