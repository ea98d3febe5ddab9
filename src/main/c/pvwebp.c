/*
 * The native side of sticker.WebPDecoder: still and animated WebP images decoded frame by frame
 * with libwebp's animation decoder, each frame written into a Bitmap that the Java side made.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <webp/demux.h>

typedef struct {
    WebPAnimDecoder *decoder;
    uint8_t *bytes;
    int width;
    int height;
    jint *pixels;
} Decoder;

static void setInt(JNIEnv *env, jintArray array, jint value)
{
    (*env)->SetIntArrayRegion(env, array, 0, 1, &value);
}

JNIEXPORT jlong JNICALL
Java_com_quavovik_pocketvideo_sticker_WebPDecoder_nativeInit(JNIEnv *env, jobject thiz, jbyteArray bytes, jint size,
        jintArray outWidth, jintArray outHeight, jintArray outFrameNum)
{
    setInt(env, outWidth, 0);
    setInt(env, outHeight, 0);
    setInt(env, outFrameNum, 0);

    Decoder *decoder = calloc(1, sizeof(Decoder));
    if (decoder == NULL)
        return 0;
    decoder->bytes = malloc(size);
    (*env)->GetByteArrayRegion(env, bytes, 0, size, (jbyte *) decoder->bytes);

    WebPAnimDecoderOptions options;
    WebPAnimDecoderOptionsInit(&options);
    options.color_mode = MODE_RGBA;
    WebPData data = { decoder->bytes, (size_t) size };
    WebPAnimInfo info;
    decoder->decoder = WebPAnimDecoderNew(&data, &options);
    if (decoder->decoder == NULL || !WebPAnimDecoderGetInfo(decoder->decoder, &info)) {
        if (decoder->decoder != NULL)
            WebPAnimDecoderDelete(decoder->decoder);
        free(decoder->bytes);
        free(decoder);
        return 0;
    }
    decoder->width = info.canvas_width;
    decoder->height = info.canvas_height;
    decoder->pixels = malloc(sizeof(jint) * decoder->width * decoder->height);

    setInt(env, outWidth, decoder->width);
    setInt(env, outHeight, decoder->height);
    setInt(env, outFrameNum, info.frame_count);
    return (jlong) (intptr_t) decoder;
}

/* Decodes the next frame into bitmap through its setPixels(int[], int, int, int, int, int, int). */
JNIEXPORT jboolean JNICALL
Java_com_quavovik_pocketvideo_sticker_WebPDecoder_nativeDecodeNextFrame(JNIEnv *env, jobject thiz, jlong handle, jobject bitmap)
{
    Decoder *decoder = (Decoder *) (intptr_t) handle;
    uint8_t *rgba;
    int timestamp;
    if (decoder == NULL || !WebPAnimDecoderHasMoreFrames(decoder->decoder)
            || !WebPAnimDecoderGetNext(decoder->decoder, &rgba, &timestamp))
        return JNI_FALSE;

    int count = decoder->width * decoder->height;
    for (int i = 0; i < count; i++) {
        const uint8_t *p = rgba + i * 4;
        decoder->pixels[i] = (jint) (((uint32_t) p[3] << 24) | ((uint32_t) p[0] << 16) | ((uint32_t) p[1] << 8) | p[2]);
    }
    jintArray pixels = (*env)->NewIntArray(env, count);
    if (pixels == NULL)
        return JNI_FALSE;
    (*env)->SetIntArrayRegion(env, pixels, 0, count, decoder->pixels);
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, setPixels, pixels, 0, decoder->width, 0, 0, decoder->width, decoder->height);
    (*env)->DeleteLocalRef(env, pixels);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_quavovik_pocketvideo_sticker_WebPDecoder_nativeRelease(JNIEnv *env, jobject thiz, jlong handle)
{
    Decoder *decoder = (Decoder *) (intptr_t) handle;
    if (decoder == NULL)
        return JNI_FALSE;
    WebPAnimDecoderDelete(decoder->decoder);
    free(decoder->bytes);
    free(decoder->pixels);
    free(decoder);
    return JNI_TRUE;
}
