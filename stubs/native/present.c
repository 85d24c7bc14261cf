/*
 * Stand-in for the maker's native engine libPresent (com.quadatix.spoofsdk.FaceSDKNative), which
 * no package serves. It holds only the seven native methods that FaceSDKNative declares.
 *
 * - Init is the engine's key check: this stand-in has no keys and refuses every key.
 * - Face finding is a plain stand-in computed from the pixels: the face is the region that differs
 *   clearly from the image's border colour.
 * - The protocol encoding is real and symmetric, shared with the server stand-in
 *   (stubs/java/stubs/ProtocolCodec.java): each byte is XORed with a xorshift32 key stream that
 *   starts from PROTOCOL_SEED for every message; the text form is Base64 of the encoded bytes.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PROTOCOL_SEED 0x5EC2E7A1u
#define BORDER_DIFFERENCE 96

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static void xor_stream(unsigned char *data, int len) {
    unsigned int s = PROTOCOL_SEED;
    for (int i = 0; i < len; i++) {
        s ^= s << 13;
        s ^= s >> 17;
        s ^= s << 5;
        data[i] ^= (unsigned char) (s >> 24);
    }
}

static char *b64_encode(const unsigned char *in, int len) {
    char *out = malloc(((len + 2) / 3) * 4 + 1), *o = out;
    for (int i = 0; i < len; i += 3) {
        unsigned int v = in[i] << 16 | (i + 1 < len ? in[i + 1] << 8 : 0) | (i + 2 < len ? in[i + 2] : 0);
        *o++ = B64[v >> 18 & 63];
        *o++ = B64[v >> 12 & 63];
        *o++ = i + 1 < len ? B64[v >> 6 & 63] : '=';
        *o++ = i + 2 < len ? B64[v & 63] : '=';
    }
    *o = 0;
    return out;
}

/* Returns the decoded length, or -1 when the text is not Base64. */
static int b64_decode(const char *in, unsigned char *out) {
    int len = 0, bits = 0;
    unsigned int v = 0;
    for (; *in && *in != '='; in++) {
        const char *p = strchr(B64, *in);
        if (p == NULL || *in == 0) return -1;
        v = v << 6 | (unsigned int) (p - B64);
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[len++] = (unsigned char) (v >> bits);
        }
    }
    return len;
}

/* Bounding box {left, top, right, bottom} of the pixels that differ from the border colour; 0 when
 * they cover less than 1% of the image. */
static int find_region(const unsigned char *px, int w, int h, int bpp, int box[4]) {
    long sum[3] = {0, 0, 0}, n = 0, count = 0;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x += (y == 0 || y == h - 1) ? 1 : w - 1) {
            const unsigned char *p = px + ((long) y * w + x) * bpp;
            sum[0] += p[0]; sum[1] += p[1]; sum[2] += p[2]; n++;
            if (w == 1) break;
        }
    }
    if (n == 0) return 0;
    box[0] = w; box[1] = h; box[2] = -1; box[3] = -1;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            const unsigned char *p = px + ((long) y * w + x) * bpp;
            int d = abs(p[0] - (int) (sum[0] / n)) + abs(p[1] - (int) (sum[1] / n)) + abs(p[2] - (int) (sum[2] / n));
            if (d > BORDER_DIFFERENCE) {
                count++;
                if (x < box[0]) box[0] = x;
                if (y < box[1]) box[1] = y;
                if (x > box[2]) box[2] = x;
                if (y > box[3]) box[3] = y;
            }
        }
    }
    box[2]++; box[3]++;
    return count * 100 >= (long) w * h;
}

JNIEXPORT jint JNICALL Java_com_quadatix_spoofsdk_FaceSDKNative_Init(JNIEnv *env, jclass cls, jstring key) {
    return -1;
}

JNIEXPORT jintArray JNICALL Java_com_quadatix_spoofsdk_FaceSDKNative_FaceDetect(JNIEnv *env, jclass cls,
        jbyteArray image, jint width, jint height, jint bpp) {
    int box[4], found;
    jbyte *px = (*env)->GetByteArrayElements(env, image, NULL);
    found = (*env)->GetArrayLength(env, image) >= (jsize) width * height * bpp
            && find_region((unsigned char *) px, width, height, bpp, box);
    (*env)->ReleaseByteArrayElements(env, image, px, JNI_ABORT);
    jint result[5] = {found, box[0], box[1], box[2], box[3]};
    jintArray out = (*env)->NewIntArray(env, found ? 5 : 1);
    (*env)->SetIntArrayRegion(env, out, 0, found ? 5 : 1, result);
    return out;
}

/* States: 0x68 no face (or narrower than minSize% of the image), 0x67 face centre outside the
 * rectangle, 0x69 face narrower than ratioX of the rectangle, 0x6A face taller than (1 + ratioY)
 * of the rectangle, else 0xC8. */
JNIEXPORT jobject JNICALL Java_com_quadatix_spoofsdk_FaceSDKNative_mainFaceDetect(JNIEnv *env, jclass cls,
        jbyteArray image, jint width, jint height, jint bpp, jint left, jint top, jint rectWidth, jint rectHeight,
        jboolean firstPhase, jint minSize, jfloat ratioX, jfloat ratioY) {
    int box[4], state, found;
    jbyte *px = (*env)->GetByteArrayElements(env, image, NULL);
    found = (*env)->GetArrayLength(env, image) >= (jsize) width * height * bpp
            && find_region((unsigned char *) px, width, height, bpp, box);
    (*env)->ReleaseByteArrayElements(env, image, px, JNI_ABORT);
    int faceWidth = box[2] - box[0], faceHeight = box[3] - box[1];
    int cx = (box[0] + box[2]) / 2, cy = (box[1] + box[3]) / 2;
    if (!found || faceWidth * 100 < minSize * width) state = 0x68;
    else if (cx < left || cx >= left + rectWidth || cy < top || cy >= top + rectHeight) state = 0x67;
    else if (faceWidth < rectWidth * ratioX) state = 0x69;
    else if (faceHeight > rectHeight * (1 + ratioY)) state = 0x6A;
    else state = 0xC8;
    jclass resultClass = (*env)->FindClass(env, "com/quadatix/spoofsdk/FaceResults");
    jobject result = (*env)->NewObject(env, resultClass, (*env)->GetMethodID(env, resultClass, "<init>", "()V"));
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, resultClass, "state", "I"), state);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_quadatix_spoofsdk_FaceSDKNative_GnerateDynamicPassword(JNIEnv *env, jclass cls,
        jboolean customKey) {
    unsigned char raw[12];
    char hex[25];
    FILE *f = fopen("/dev/urandom", "rb");
    if (f == NULL || fread(raw, 1, sizeof raw, f) != sizeof raw) {
        if (f) fclose(f);
        return NULL;
    }
    fclose(f);
    for (int i = 0; i < 12; i++) sprintf(hex + 2 * i, "%02x", raw[i]);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jint JNICALL Java_com_quadatix_spoofsdk_FaceSDKNative_EncryptBytesBuffer(JNIEnv *env, jclass cls,
        jbyteArray data, jint len) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    xor_stream((unsigned char *) bytes, len);
    (*env)->ReleaseByteArrayElements(env, data, bytes, 0);
    return len;
}

JNIEXPORT jstring JNICALL Java_com_quadatix_spoofsdk_FaceSDKNative_EncryptWithCPassword(JNIEnv *env, jclass cls,
        jbyteArray data, jint len) {
    unsigned char *copy = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) copy);
    xor_stream(copy, len);
    char *text = b64_encode(copy, len);
    jstring result = (*env)->NewStringUTF(env, text);
    free(copy);
    free(text);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_quadatix_spoofsdk_FaceSDKNative_DecryptData(JNIEnv *env, jclass cls, jstring data) {
    const char *text = (*env)->GetStringUTFChars(env, data, NULL);
    unsigned char *raw = malloc(strlen(text) + 1);
    int len = b64_decode(text, raw);
    (*env)->ReleaseStringUTFChars(env, data, text);
    if (len < 0) len = 0;
    xor_stream(raw, len);
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (jbyte *) raw);
    free(raw);
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, stringClass, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}
