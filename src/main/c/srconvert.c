/*
 * The native side of movie.SamplingRateConverter: one mono channel resampled from one rate to
 * another with libsamplerate.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <samplerate.h>

typedef struct {
    SRC_STATE *state;
    double ratio;
} Converter;

JNIEXPORT jlong JNICALL
Java_com_quavovik_pocketvideo_movie_SamplingRateConverter_nativeInit(JNIEnv *env, jclass cls, jint inRate, jint outRate)
{
    int error = 0;
    if (inRate <= 0 || outRate <= 0)
        return 0;
    Converter *converter = malloc(sizeof(Converter));
    if (converter == NULL)
        return 0;
    converter->state = src_new(SRC_SINC_FASTEST, 1, &error);
    if (converter->state == NULL) {
        free(converter);
        return 0;
    }
    converter->ratio = (double) outRate / (double) inRate;
    return (jlong) (intptr_t) converter;
}

JNIEXPORT void JNICALL
Java_com_quavovik_pocketvideo_movie_SamplingRateConverter_nativeRelease(JNIEnv *env, jclass cls, jlong handle)
{
    Converter *converter = (Converter *) (intptr_t) handle;
    if (converter == NULL)
        return;
    src_delete(converter->state);
    free(converter);
}

/* Converts inSize samples of inData into outData (as many as it holds); inUsed[0] and outSize[0]
 * receive the samples consumed and produced. */
JNIEXPORT jboolean JNICALL
Java_com_quavovik_pocketvideo_movie_SamplingRateConverter_nativeConvert(JNIEnv *env, jclass cls, jlong handle,
        jfloatArray inData, jint inSize, jintArray inUsed, jfloatArray outData, jintArray outSize)
{
    Converter *converter = (Converter *) (intptr_t) handle;
    if (converter == NULL)
        return JNI_FALSE;

    jfloat *in = (*env)->GetFloatArrayElements(env, inData, NULL);
    jfloat *out = (*env)->GetFloatArrayElements(env, outData, NULL);
    SRC_DATA data;
    data.data_in = in;
    data.input_frames = inSize;
    data.data_out = out;
    data.output_frames = (*env)->GetArrayLength(env, outData);
    data.src_ratio = converter->ratio;
    data.end_of_input = 0;
    int error = src_process(converter->state, &data);
    (*env)->ReleaseFloatArrayElements(env, inData, in, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, outData, out, 0);
    if (error != 0)
        return JNI_FALSE;

    jint used = (jint) data.input_frames_used;
    jint produced = (jint) data.output_frames_gen;
    (*env)->SetIntArrayRegion(env, inUsed, 0, 1, &used);
    (*env)->SetIntArrayRegion(env, outSize, 0, 1, &produced);
    return JNI_TRUE;
}
