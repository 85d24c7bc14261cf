/*
 * Marks the second step: paints btnSep2 in the highlight color, makes it the blinking button and
 * shows the localized encoding message.
 */
package com.quadatix.othertools;

public final class ShowEncodingRunnable implements Runnable {

    final SendingProgressDialog owner;
    public ShowEncodingRunnable(SendingProgressDialog dialog) {
        this.owner = dialog;
    }

    public void run() {
        this.owner.btnSep2.setBackgroundColor(this.owner.highlightColor);
        this.owner.selectedButton = this.owner.btnSep2;
        this.owner.messageView.setText(LocalizedStrings.getString("KeySendDLG_Encodeing"));
    }

}
