package com.quadatix.detect_voice;

/**
 * Holds nothing; it is only the outer name for VoiceHolder$1.
 */
public final class VoiceHolder {
}
