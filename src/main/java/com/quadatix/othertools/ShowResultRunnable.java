/*
 * Marks the fourth step: paints btnSep4 in the highlight color, makes it the button BlinkTask
 * toggles and shows the localized result message.
 */
package com.quadatix.othertools;

public final class ShowResultRunnable implements Runnable {

    final SendingProgressDialog owner;
    public ShowResultRunnable(SendingProgressDialog dialog) {

        this.owner = dialog;
    }

    public void run() {
        this.owner.btnSep4.setBackgroundColor(this.owner.highlightColor);
        this.owner.selectedButton = this.owner.btnSep4;
        this.owner.messageView.setText(LocalizedStrings.getString("KeySendDLG_GetResunt"));
    }
}
