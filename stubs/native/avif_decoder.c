/*
 * Stand-in for the reader's native AVIF decoder (not served): implements the natives decodeAVIF and
 * decodeAVIFSize of fi.selbenix.editions.reader.util.ExtendedFormatsBitmapUtils on Debian's libavif
 * (libavif-dev). The stream is read to its end. decodeAVIF decodes the first frame at the largest
 * power-of-two reduction that still covers the requested size (each pixel the mean of its block),
 * as BitmapUtils does for other formats, into an android.graphics.Bitmap of the Bitmap.Config whose
 * ordinal is colorFormat. decodeAVIFSize gives the image's size as fi.selbenix.common.IntSize.
 * Data that libavif can't decode throws an IOException.
 */
#include <jni.h>
#include <avif/avif.h>
#include <stdlib.h>

/* Reads the stream and parses the AVIF; on failure throws and returns NULL. */
static avifDecoder *parse(JNIEnv *env, jobject stream, jbyteArray *bytesOut, jbyte **dataOut) {
    jclass cStream = (*env)->GetObjectClass(env, stream);
    jbyteArray bytes = (*env)->CallObjectMethod(env, stream, (*env)->GetMethodID(env, cStream, "readAllBytes", "()[B"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    avifDecoder *decoder = avifDecoderCreate();
    avifResult result = avifDecoderSetIOMemory(decoder, (const uint8_t *) data, (*env)->GetArrayLength(env, bytes));
    if (result == AVIF_RESULT_OK) result = avifDecoderParse(decoder);
    if (result != AVIF_RESULT_OK) {
        avifDecoderDestroy(decoder);
        (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), avifResultToString(result));
        return NULL;
    }
    *bytesOut = bytes;
    *dataOut = data;
    return decoder;
}

static void release(JNIEnv *env, avifDecoder *decoder, jbyteArray bytes, jbyte *data) {
    avifDecoderDestroy(decoder);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
}

JNIEXPORT jobject JNICALL Java_fi_selbenix_editions_reader_util_ExtendedFormatsBitmapUtils_decodeAVIFSize(
        JNIEnv *env, jclass type, jobject stream) {
    jbyteArray bytes;
    jbyte *data;
    avifDecoder *decoder = parse(env, stream, &bytes, &data);
    if (!decoder) return NULL;
    jint width = decoder->image->width, height = decoder->image->height;
    release(env, decoder, bytes, data);
    jclass cSize = (*env)->FindClass(env, "fi/selbenix/common/IntSize");
    return (*env)->NewObject(env, cSize, (*env)->GetMethodID(env, cSize, "<init>", "(II)V"), width, height);
}

JNIEXPORT jobject JNICALL Java_fi_selbenix_editions_reader_util_ExtendedFormatsBitmapUtils_decodeAVIF(
        JNIEnv *env, jclass type, jobject stream, jint reqWidth, jint reqHeight, jint colorFormat) {
    jbyteArray bytes;
    jbyte *data;
    avifDecoder *decoder = parse(env, stream, &bytes, &data);
    if (!decoder) return NULL;
    avifResult result = avifDecoderNextImage(decoder);
    avifRGBImage rgb;
    avifRGBImageSetDefaults(&rgb, decoder->image);
    rgb.format = AVIF_RGB_FORMAT_BGRA; /* in memory B, G, R, A: a little-endian 0xAARRGGBB int */
    rgb.depth = 8;
    if (result == AVIF_RESULT_OK) {
        avifRGBImageAllocatePixels(&rgb);
        result = avifImageYUVToRGB(decoder->image, &rgb);
    }
    release(env, decoder, bytes, data);
    if (result != AVIF_RESULT_OK) {
        avifRGBImageFreePixels(&rgb);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), avifResultToString(result));
        return NULL;
    }
    int sample = 1;
    while (reqWidth > 0 && reqHeight > 0 && (int) rgb.width / (sample * 2) >= reqWidth && (int) rgb.height / (sample * 2) >= reqHeight) sample *= 2;
    int width = rgb.width / sample, height = rgb.height / sample;
    jintArray colors = (*env)->NewIntArray(env, width * height);
    jint *out = (*env)->GetIntArrayElements(env, colors, NULL);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            unsigned sum[4] = {0, 0, 0, 0};
            for (int dy = 0; dy < sample; dy++) {
                const uint8_t *p = rgb.pixels + (size_t) (y * sample + dy) * rgb.rowBytes + (size_t) x * sample * 4;
                for (int i = 0; i < sample * 4; i++) sum[i % 4] += p[i];
            }
            unsigned n = sample * sample;
            out[y * width + x] = (jint) ((sum[3] / n) << 24 | (sum[2] / n) << 16 | (sum[1] / n) << 8 | sum[0] / n);
        }
    }
    (*env)->ReleaseIntArrayElements(env, colors, out, 0);
    avifRGBImageFreePixels(&rgb);
    jclass cConfig = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobjectArray configs = (*env)->CallStaticObjectMethod(env, cConfig,
        (*env)->GetStaticMethodID(env, cConfig, "values", "()[Landroid/graphics/Bitmap$Config;"));
    jobject config = (*env)->GetObjectArrayElement(env, configs, colorFormat);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass cBitmap = (*env)->FindClass(env, "android/graphics/Bitmap");
    return (*env)->CallStaticObjectMethod(env, cBitmap, (*env)->GetStaticMethodID(env, cBitmap, "createBitmap",
        "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), colors, width, height, config);
}
