/*
 * Stand-in for the app's native library "yearcard" (libyearcard.so), which YearCardApplication
 * loads in its static block. The product's library is not part of the project; this plain C file
 * takes its place for the JVM (Robolectric) runs.
 *
 * getData / getData2 return the LOCAL S3 stand-in's own key material: the primary and secondary
 * key strings that S3Util's getters (unchanged) slice, unscramble and AES-decrypt into the local
 * S3's stand-in values: access key id "AKIALOCALSTANDIN0001", secret access key
 * "localStandInSecretKey0000000000000000000", bucket name "yearcard-local-bucket" and api key
 * "local-api-key-00000000000000000000" (S3Util's slices need 16-31, 32-47, 16-31 and 32-47
 * characters). The material was made once by encrypting those local values with random keys; it
 * holds nothing of the product's.
 *
 * The BitmapUtil natives keep a bitmap in a raw file of their own format: the width and the height
 * as two 32-bit ints, then width * height ARGB ints row by row, all in this machine's byte order.
 * The bitmap is reached through its Java methods (getWidth, getHeight, getPixels, setPixels).
 */
#include <jni.h>
#include <stdio.h>

static const char PRIMARY[] =
    "RxWSmCCGVrw4ScQ[ht7{Qtm7HuKcrMttWX17bqLxjr0>IEaJdTmu.rGlScJboFU."
    "ChfShKKtTDZ2cpxF?Vl5kAfGnFOjjP3Otck.Plb6_5lENJTswkh8tM2i1Bkbe4ZW"
    "ClOLfkpJ2tCTyh4RPjwkXNpfQ2nqFQjgU8xBS3kk8fu36aTfwRwJBkjA9kc8GFiq"
    "ttqMxBHL2YgoW4G5rl97sTwml2_z5LBgB1yNBnOLH`B`.WxP/jhc+57JB5nxuozx"
    "SA4>1B8CnkSHHfydK8Z7k8QO0gxlW@MJKTZolNgqG/egIjf7LWPz1PUI`UzD1VFh"
    "/@qn";

static const char SECONDARY[] =
    "vwP4ImPf95OgqCWWZTp64pagfgE5SeufsyGoqFqGS2nnP50CuP7czBzkdPCEUzy5"
    "BJ3O6WizVa5j7nmPMI6ZZbKIryFRCiqQgDr5XaDBeP5ONNA4RjmG307vCMG5fY5S"
    "OeNf7jM2ruyOY12vaLha36Msgg7NFEX6xsV5mOEGswmbAMND0KMtma2Zr78rW5ZZ"
    "njOpvCDu6Epva7WYICR39GarSEevzK3ODhwcBI2xwfuzZM0HegXFMBQpryVUEEIB";

static jbyteArray newByteArray(JNIEnv *env, const char *bytes, jsize length)
{
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) bytes);
    return array;
}

JNIEXPORT jbyteArray JNICALL
Java_jp_co_pridavia_yearcard_app_YearCardApplication_getData(JNIEnv *env, jclass cls, jobject context)
{
    return newByteArray(env, PRIMARY, sizeof(PRIMARY) - 1);
}

JNIEXPORT jbyteArray JNICALL
Java_jp_co_pridavia_yearcard_app_YearCardApplication_getData2(JNIEnv *env, jclass cls, jobject context)
{
    return newByteArray(env, SECONDARY, sizeof(SECONDARY) - 1);
}

static FILE *openFile(JNIEnv *env, jstring fileName, const char *mode)
{
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    FILE *file = fopen(path, mode);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    return file;
}

/* Calls bitmap.getPixels or bitmap.setPixels(pixels, 0, width, 0, 0, width, height). */
static void callPixels(JNIEnv *env, jobject bitmap, const char *name, jintArray pixels, jint width, jint height)
{
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID method = (*env)->GetMethodID(env, bitmapClass, name, "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, method, pixels, 0, width, 0, 0, width, height);
}

/* Fills size with {width, height}; false when the file can't be opened or is too short. */
JNIEXPORT jboolean JNICALL
Java_jp_co_pridavia_yearcard_graphics_BitmapUtil_nativeReadSizeFromFile(JNIEnv *env, jclass cls, jintArray size, jstring fileName)
{
    jint header[2];
    size_t read;
    FILE *file = openFile(env, fileName, "rb");
    if (file == NULL) {
        return JNI_FALSE;
    }
    read = fread(header, sizeof(jint), 2, file);
    fclose(file);
    if (read != 2) {
        return JNI_FALSE;
    }
    (*env)->SetIntArrayRegion(env, size, 0, 2, header);
    return JNI_TRUE;
}

/* Reads the file's pixels into the given mutable bitmap, which has the file's size. */
JNIEXPORT jboolean JNICALL
Java_jp_co_pridavia_yearcard_graphics_BitmapUtil_nativeReadIntArrayFromFile(JNIEnv *env, jclass cls, jobject bitmap, jstring fileName)
{
    jint header[2];
    jsize count;
    jintArray array;
    jint *pixels;
    size_t read;
    FILE *file = openFile(env, fileName, "rb");
    if (file == NULL) {
        return JNI_FALSE;
    }
    if (fread(header, sizeof(jint), 2, file) != 2) {
        fclose(file);
        return JNI_FALSE;
    }
    count = header[0] * header[1];
    array = (*env)->NewIntArray(env, count);
    pixels = (*env)->GetIntArrayElements(env, array, NULL);
    read = fread(pixels, sizeof(jint), count, file);
    fclose(file);
    (*env)->ReleaseIntArrayElements(env, array, pixels, 0);
    if (read != (size_t) count) {
        return JNI_FALSE;
    }
    callPixels(env, bitmap, "setPixels", array, header[0], header[1]);
    return JNI_TRUE;
}

/* Writes the bitmap's size and pixels; false when the file can't be written. */
JNIEXPORT jboolean JNICALL
Java_jp_co_pridavia_yearcard_graphics_BitmapUtil_nativeWriteIntArrayToFile(JNIEnv *env, jclass cls, jobject bitmap, jstring fileName)
{
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint header[2];
    jsize count;
    jintArray array;
    jint *pixels;
    int ok;
    FILE *file;
    header[0] = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    header[1] = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    count = header[0] * header[1];
    array = (*env)->NewIntArray(env, count);
    callPixels(env, bitmap, "getPixels", array, header[0], header[1]);
    /* A recycled bitmap throws from getPixels; the exception goes back to the caller. */
    if ((*env)->ExceptionCheck(env)) {
        return JNI_FALSE;
    }
    file = openFile(env, fileName, "wb");
    if (file == NULL) {
        return JNI_FALSE;
    }
    pixels = (*env)->GetIntArrayElements(env, array, NULL);
    ok = fwrite(header, sizeof(jint), 2, file) == 2
            && fwrite(pixels, sizeof(jint), count, file) == (size_t) count;
    (*env)->ReleaseIntArrayElements(env, array, pixels, JNI_ABORT);
    ok = fclose(file) == 0 && ok;
    return ok ? JNI_TRUE : JNI_FALSE;
}
