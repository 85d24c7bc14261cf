package stubs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The server stand-in's side of the protocol encoding of the native engine stand-in
 * (stubs/native/present.c): each byte XORed with a xorshift32 key stream that starts from the same
 * seed for every message; the text form is Base64 of the encoded bytes.
 */
final class ProtocolCodec {
    private static final int PROTOCOL_SEED = 0x5EC2E7A1;

    static byte[] xor(byte[] data) {
        byte[] out = data.clone();
        int s = PROTOCOL_SEED;
        for (int i = 0; i < out.length; i++) {
            s ^= s << 13;
            s ^= s >>> 17;
            s ^= s << 5;
            out[i] ^= (byte) (s >>> 24);
        }
        return out;
    }

    static String encode(String text) {
        return Base64.getEncoder().encodeToString(xor(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Throws IllegalArgumentException when the text is not Base64. */
    static String decode(String text) {
        return new String(xor(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
