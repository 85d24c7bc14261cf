/*
 * Marks the third step: paints btnSep3 in the highlight color, makes it the button BlinkTask
 * toggles and shows the localized sending message.
 */
package com.quadatix.othertools;

public final class ShowSendingRunnable implements Runnable {

    final SendingProgressDialog owner;
    public ShowSendingRunnable(SendingProgressDialog dialog) {
        this.owner = dialog;
    }

    public void run() {
        this.owner.btnSep3.setBackgroundColor(this.owner.highlightColor);
        this.owner.selectedButton = this.owner.btnSep3;
        this.owner.messageView.setText(LocalizedStrings.getString("KeySendDLG_Sending"));
    }
}
