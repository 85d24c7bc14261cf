/*
 * Marks the first step: paints btnSep1 in the highlight color, makes it the button BlinkTask
 * toggles and shows the localized recording message.
 */
package com.quadatix.othertools;

public final class ShowRecordingRunnable implements Runnable {

    final SendingProgressDialog owner;
    public ShowRecordingRunnable(SendingProgressDialog dialog) {

        this.owner = dialog;
    }

    public void run() {
        this.owner.btnSep1.setBackgroundColor(this.owner.highlightColor);
        this.owner.selectedButton = this.owner.btnSep1;
        this.owner.messageView.setText(LocalizedStrings.getString("KeySendDLG_Recording"));
    }
}
