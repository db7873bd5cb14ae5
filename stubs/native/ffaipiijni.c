/*
 * Stand-in for the licensed image-enhancement engine library "ffaipiijni" (libffaipiijni.so),
 * which jp.co.elsadex.ii.ImageIntelligence loads. The engine is licensed and not part of the
 * project; the app initialises it with the placeholder licence "YOUR_I2_LICENSE_KEY".
 *
 * This stand-in has no engine and accepts no licence: NAIPIIInitialize refuses every licence with
 * AIPII_ERR_LICENSE, and every engine call after it returns AIPII_ERR_NOT_INITIALIZED without
 * touching its arguments, so each enhance path runs up to the engine and takes the app's own
 * failure branch. NSetEnv, which only passes settings to the engine, keeps nothing and returns 0.
 *
 * The app defines only the error base (DataDefine.AIPII_ERR_BASE_CODE = 20000); the two codes
 * below are this stand-in's own, taken from that base.
 */
#include <jni.h>

#define AIPII_ERR_BASE_CODE 20000
#define AIPII_ERR_LICENSE (AIPII_ERR_BASE_CODE + 1)
#define AIPII_ERR_NOT_INITIALIZED (AIPII_ERR_BASE_CODE + 2)

JNIEXPORT jint JNICALL
Java_jp_co_elsadex_ii_ImageIntelligence_NAIPIIInitialize(JNIEnv *env, jclass cls, jstring resdir, jobject context)
{
    return AIPII_ERR_LICENSE;
}

JNIEXPORT jint JNICALL
Java_jp_co_elsadex_ii_ImageIntelligence_NSetEnv(JNIEnv *env, jclass cls, jstring key, jstring value)
{
    return 0;
}

JNIEXPORT jint JNICALL
Java_jp_co_elsadex_ii_ImageIntelligence_NAIPIIAnalyzeImage(JNIEnv *env, jobject thiz, jobject inputImage,
        jint enhance_need, jobject outputData, jstring inputProfileName, jobject tagData, jobject faceInfo)
{
    return AIPII_ERR_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL
Java_jp_co_elsadex_ii_ImageIntelligence_NAIPIIEnhanceImageExtend(JNIEnv *env, jobject thiz, jobject inputImage,
        jobject outputImage, jobject analysisData, jobject param, jstring inputProfileName)
{
    return AIPII_ERR_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL
Java_jp_co_elsadex_ii_ImageIntelligence_NAIPIISetEnhanceParamExtend(JNIEnv *env, jobject thiz, jint category, jobject param)
{
    return AIPII_ERR_NOT_INITIALIZED;
}
