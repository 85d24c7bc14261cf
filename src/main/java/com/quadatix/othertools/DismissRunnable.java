/*
 * Runnable that closes a SendingProgressDialog by calling cancel and then dismiss on it.
 */
package com.quadatix.othertools;

public final class DismissRunnable implements Runnable
{

    final SendingProgressDialog owner;

    public DismissRunnable(SendingProgressDialog dialog) {
        this.owner = dialog;
    }

    public void run() {
        this.owner.cancel();
        this.owner.dismiss();
    }
}
