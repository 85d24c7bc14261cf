package com.quadatix.detect_voice;

/**
 * Holds nothing; the sentence-request reply handler is SentencesResponseHandler.
 */
public final class VoiceHolder {
}
