/*
 * Stand-in for the vendor's native library libServerInterface (loaded by
 * com.renvovio.Lancensapp.JNIInterface). G.711 (A-law) encoding and decoding are real. Video:
 * JPEG frames passed to decodeVideoMore are kept as the channel's current frame, and
 * getBitmapBufferP hands that JPEG out (a BitmapFactory-decodable image); there is no H.264/H.265
 * decoder, so other frames are refused (0). getFrameMore gives no YUV frame, setFrameData and
 * EncoderMp4 do nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_CHANNELS 16

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char *frames[MAX_CHANNELS];
static int frame_len[MAX_CHANNELS];

static unsigned char alaw_encode(short pcm)
{
    static const int segment_end[8] = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};
    int value = pcm >> 3;
    int mask = 0xD5;
    int segment = 0;

    if (value < 0) {
        mask = 0x55;
        value = -value - 1;
    }
    while (segment < 8 && value > segment_end[segment])
        segment++;
    if (segment >= 8)
        return (unsigned char)(0x7F ^ mask);
    if (segment < 2)
        return (unsigned char)(((segment << 4) | ((value >> 1) & 0x0F)) ^ mask);
    return (unsigned char)(((segment << 4) | ((value >> segment) & 0x0F)) ^ mask);
}

static short alaw_decode(unsigned char code)
{
    int value;
    int segment;

    code ^= 0x55;
    value = (code & 0x0F) << 4;
    segment = (code & 0x70) >> 4;
    if (segment == 0)
        value += 8;
    else
        value = (value + 0x108) << (segment - 1);
    return (short)((code & 0x80) ? value : -value);
}

/* Called as (out, pcm, pcmLen): pcmLen bytes of 16-bit little-endian PCM become pcmLen/2 bytes. */
JNIEXPORT jint JNICALL Java_com_renvovio_Lancensapp_JNIInterface_encodeG711Audio(JNIEnv *env, jclass cls,
        jbyteArray out_buf, jbyteArray in_buf, jint len)
{
    jsize in_size = (*env)->GetArrayLength(env, in_buf);
    jsize out_size = (*env)->GetArrayLength(env, out_buf);
    jbyte *in;
    jbyte *out;
    int samples;
    int i;

    if (len > in_size)
        len = in_size;
    samples = len / 2;
    if (samples > out_size)
        samples = out_size;
    in = (*env)->GetByteArrayElements(env, in_buf, NULL);
    out = (*env)->GetByteArrayElements(env, out_buf, NULL);
    for (i = 0; i < samples; i++) {
        short pcm = (short)(((unsigned char)in[2 * i]) | (((unsigned char)in[2 * i + 1]) << 8));
        out[i] = (jbyte)alaw_encode(pcm);
    }
    (*env)->ReleaseByteArrayElements(env, in_buf, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out_buf, out, 0);
    return samples;
}

/* len G.711 bytes become 16-bit little-endian PCM in out; returns the PCM byte count. */
JNIEXPORT jint JNICALL Java_com_renvovio_Lancensapp_JNIInterface_decodeG711Audio(JNIEnv *env, jclass cls,
        jbyteArray in_buf, jbyteArray out_buf, jint len)
{
    jsize in_size = (*env)->GetArrayLength(env, in_buf);
    jsize out_size = (*env)->GetArrayLength(env, out_buf);
    jbyte *in;
    jbyte *out;
    int i;

    if (len > in_size)
        len = in_size;
    if (len > out_size / 2)
        len = out_size / 2;
    if (len <= 0)
        return 0;
    in = (*env)->GetByteArrayElements(env, in_buf, NULL);
    out = (*env)->GetByteArrayElements(env, out_buf, NULL);
    for (i = 0; i < len; i++) {
        short pcm = alaw_decode((unsigned char)in[i]);
        out[2 * i] = (jbyte)(pcm & 0xFF);
        out[2 * i + 1] = (jbyte)((pcm >> 8) & 0xFF);
    }
    (*env)->ReleaseByteArrayElements(env, in_buf, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out_buf, out, 0);
    return len * 2;
}

JNIEXPORT jint JNICALL Java_com_renvovio_Lancensapp_JNIInterface_decodeVideoH265(JNIEnv *env, jclass cls,
        jbyteArray in_buffer, jint width, jint height)
{
    return 0;
}

/* Called as (frame, length, channel). */
JNIEXPORT jint JNICALL Java_com_renvovio_Lancensapp_JNIInterface_decodeVideoMore(JNIEnv *env, jclass cls,
        jbyteArray in_buffer, jint len, jint channel)
{
    jsize size = (*env)->GetArrayLength(env, in_buffer);
    unsigned char *copy;

    if (len > size)
        len = size;
    if (channel < 0 || channel >= MAX_CHANNELS || len < 4)
        return 0;
    copy = malloc(len);
    if (copy == NULL)
        return 0;
    (*env)->GetByteArrayRegion(env, in_buffer, 0, len, (jbyte *)copy);
    if (copy[0] != 0xFF || copy[1] != 0xD8) {
        free(copy);
        return 0;
    }
    pthread_mutex_lock(&lock);
    free(frames[channel]);
    frames[channel] = copy;
    frame_len[channel] = len;
    pthread_mutex_unlock(&lock);
    return len;
}

JNIEXPORT jint JNICALL Java_com_renvovio_Lancensapp_JNIInterface_initMoreDecode(JNIEnv *env, jclass cls,
        jint count)
{
    return count > 0 && count <= MAX_CHANNELS ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_renvovio_Lancensapp_JNIInterface_initVideo(JNIEnv *env, jclass cls,
        jint channel)
{
    if (channel < 0 || channel >= MAX_CHANNELS)
        return -1;
    pthread_mutex_lock(&lock);
    free(frames[channel]);
    frames[channel] = NULL;
    frame_len[channel] = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renvovio_Lancensapp_JNIInterface_getFrameMore(JNIEnv *env, jclass cls,
        jbyteArray in_buffer, jintArray width_height, jint count)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renvovio_Lancensapp_JNIInterface_setFrameData(JNIEnv *env, jclass cls,
        jobject ybuf, jint ysize, jobject ubuf, jint usize, jobject vbuf, jint vsize,
        jint width, jint height, jint index)
{
    return 0;
}

/* Copies channel 0's current JPEG into out; returns its length, or 0 if none or out is too small. */
JNIEXPORT jint JNICALL Java_com_renvovio_Lancensapp_JNIInterface_getBitmapBufferP(JNIEnv *env, jclass cls,
        jbyteArray out_buffer, jint len)
{
    jsize size = (*env)->GetArrayLength(env, out_buffer);
    jint result = 0;

    pthread_mutex_lock(&lock);
    if (frames[0] != NULL && frame_len[0] <= size) {
        (*env)->SetByteArrayRegion(env, out_buffer, 0, frame_len[0], (const jbyte *)frames[0]);
        result = frame_len[0];
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_renvovio_Lancensapp_JNIInterface_EncoderMp4(JNIEnv *env, jclass cls,
        jstring recordpath, jboolean video, jstring vPath, jstring aPath, jstring outPath,
        jint duration, jint w, jint h)
{
    return -1;
}
