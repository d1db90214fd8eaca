/*
 * Stand-in for the native audio engine TanpuraAudioEngineAndroid behind TanpuraAudioEngineWrapper:
 * keeps the 16-bit PCM samples of each added .wav in its slot and renders the chosen one in a
 * loop, stepping by the pitch coefficient and scaled by the gains. Only the called natives.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_FILES 256
#define WRAPPER(name) Java_au_com_evrevio_audioengine_audioenginewrapper_TanpuraAudioEngineWrapper_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static short *samples[MAX_FILES];
static long lengths[MAX_FILES];
static int current = -1;    /* slot chosen by setFile */
static int playing = 0;
static double position = 0; /* read position in the chosen file, in samples */
static float level = 0;     /* peak of the last rendered block, 0..1 */

JNIEXPORT void JNICALL WRAPPER(createEngine)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_FILES; i++) {
        free(samples[i]);
        samples[i] = NULL;
        lengths[i] = 0;
    }
    current = -1;
    playing = 0;
    position = 0;
    level = 0;
    pthread_mutex_unlock(&lock);
}

/* Reads the data chunk of a 16-bit PCM .wav; returns the number of samples, 0 when it cannot. */
static long readWav(const char *path, short **data) {
    unsigned char header[12], chunk[8], format[16];
    int bits = 0;
    long count = 0;
    FILE *f = fopen(path, "rb");
    if (!f)
        return 0;
    if (fread(header, 1, 12, f) == 12 && !memcmp(header, "RIFF", 4) && !memcmp(header + 8, "WAVE", 4)) {
        while (fread(chunk, 1, 8, f) == 8) {
            long size = chunk[4] | chunk[5] << 8 | chunk[6] << 16 | (long) chunk[7] << 24;
            if (!memcmp(chunk, "fmt ", 4) && size >= 16 && fread(format, 1, 16, f) == 16) {
                bits = format[0] == 1 ? format[14] | format[15] << 8 : 0;
                fseek(f, size - 16 + (size & 1), SEEK_CUR);
            } else if (!memcmp(chunk, "data", 4) && bits == 16) {
                *data = malloc(size);
                count = *data ? (long) fread(*data, 2, size / 2, f) : 0;
                break;
            } else {
                fseek(f, size + (size & 1), SEEK_CUR);
            }
        }
    }
    fclose(f);
    return count;
}

JNIEXPORT void JNICALL WRAPPER(addFile)(JNIEnv *env, jobject self, jint index, jstring path) {
    short *data = NULL;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    long count = readWav(name, &data);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (index < 0 || index >= MAX_FILES || count == 0) {
        free(data);
        return;
    }
    pthread_mutex_lock(&lock);
    free(samples[index]);
    samples[index] = data;
    lengths[index] = count;
    if (index == current)
        position = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL WRAPPER(setFile)(JNIEnv *env, jobject self, jint fileID) {
    pthread_mutex_lock(&lock);
    current = fileID;
    position = 0;
    playing = playing && fileID >= 0 && fileID < MAX_FILES && lengths[fileID] > 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL WRAPPER(play)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    playing = current >= 0 && current < MAX_FILES && lengths[current] > 0;
    pthread_mutex_unlock(&lock);
    return playing ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL WRAPPER(process)(JNIEnv *env, jobject self, jshortArray target, jint size, jint offset,
                                        jfloat pitchCoeff, jfloat tempoCoeff, jfloat leftGain, jfloat rightGain) {
    if (offset < 0 || size < 0 || offset + size > (*env)->GetArrayLength(env, target))
        return 0;
    jshort *out = (*env)->GetShortArrayElements(env, target, NULL);
    float peak = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < size; i++) {
        float value = 0;
        if (playing) {
            value = samples[current][(long) position] * (leftGain + rightGain);
            position = fmod(position + pitchCoeff, (double) lengths[current]);
            if (position < 0)
                position = 0;
        }
        value = value > 32767 ? 32767 : value < -32768 ? -32768 : value;
        out[offset + i] = (jshort) value;
        peak = fabsf(value) > peak ? fabsf(value) : peak;
    }
    level = peak / 32768.0f;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, target, out, 0);
    return size;
}

JNIEXPORT jfloat JNICALL WRAPPER(getLevel)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    float value = level;
    pthread_mutex_unlock(&lock);
    return value;
}
