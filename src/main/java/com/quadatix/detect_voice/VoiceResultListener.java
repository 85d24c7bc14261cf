/*
 * Callback that receives a recorded WAV byte array, or null, with its outcome.
 */
package com.quadatix.detect_voice;

import com.quadatix.othertools.PublicVals;

public interface VoiceResultListener {

    void onVoiceResult(byte[] wav, PublicVals.enmVoiceRecord result);
}
