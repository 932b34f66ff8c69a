/*
 * Stand-in for the vendor's libsoundtouch JNI library (loaded by com.renvovio.api.SoundTouch):
 * JNI glue handing on to Debian's SoundTouch through its C interface (SoundTouchDLL.h,
 * libSoundTouchDll). The Java class keeps no handle, so one processor serves all instances.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <SoundTouchDLL.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static HANDLE processor;

JNIEXPORT void JNICALL Java_com_renvovio_api_SoundTouch_initSoundTouchWithSet(JNIEnv *env, jobject obj,
        jint channels, jint sampleRate, jfloat rate, jdouble tempo, jfloat pitch)
{
    pthread_mutex_lock(&lock);
    if (processor == NULL)
        processor = soundtouch_createInstance();
    soundtouch_clear(processor);
    soundtouch_setChannels(processor, (unsigned int)channels);
    soundtouch_setSampleRate(processor, (unsigned int)sampleRate);
    soundtouch_setRate(processor, rate);
    soundtouch_setTempo(processor, (float)tempo);
    soundtouch_setPitch(processor, pitch);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_renvovio_api_SoundTouch_setPitchSemiTones(JNIEnv *env, jobject obj, jint pitch)
{
    pthread_mutex_lock(&lock);
    if (processor != NULL)
        soundtouch_setPitchSemiTones(processor, (float)pitch);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_renvovio_api_SoundTouch_putSamples(JNIEnv *env, jobject obj,
        jshortArray data, jint size)
{
    jsize length = (*env)->GetArrayLength(env, data);
    jshort *samples;

    if (size > length)
        size = length;
    if (size <= 0)
        return;
    samples = (*env)->GetShortArrayElements(env, data, NULL);
    pthread_mutex_lock(&lock);
    if (processor != NULL)
        soundtouch_putSamples_i16(processor, samples, (unsigned int)size);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);
}

/* All processed samples ready so far, as 16-bit little-endian PCM bytes. */
JNIEXPORT jbyteArray JNICALL Java_com_renvovio_api_SoundTouch_receiveByteSamples(JNIEnv *env, jobject obj)
{
    unsigned int count = 0;
    short *samples = NULL;
    jbyte *bytes;
    jbyteArray result;
    unsigned int i;

    pthread_mutex_lock(&lock);
    if (processor != NULL) {
        unsigned int available = soundtouch_numSamples(processor);
        if (available > 0) {
            samples = malloc(available * sizeof(short));
            if (samples != NULL)
                count = soundtouch_receiveSamples_i16(processor, samples, available);
        }
    }
    pthread_mutex_unlock(&lock);
    result = (*env)->NewByteArray(env, (jsize)(count * 2));
    if (count > 0) {
        bytes = malloc(count * 2);
        if (bytes != NULL) {
            for (i = 0; i < count; i++) {
                bytes[2 * i] = (jbyte)(samples[i] & 0xFF);
                bytes[2 * i + 1] = (jbyte)((samples[i] >> 8) & 0xFF);
            }
            (*env)->SetByteArrayRegion(env, result, 0, (jsize)(count * 2), bytes);
            free(bytes);
        }
    }
    free(samples);
    return result;
}

JNIEXPORT void JNICALL Java_com_renvovio_api_SoundTouch_releaseSoundTouch(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    if (processor != NULL) {
        soundtouch_destroyInstance(processor);
        processor = NULL;
    }
    pthread_mutex_unlock(&lock);
}
