/*
 * Stand-in for the BabyPrism-v2.2.0 native library, which is not in the repository and can't be
 * had: a thin JNI layer. Each native method of com.fendador.mobilesdks.BabyPrism that the Java code
 * calls is handed, with its arguments, to the static method of the same name and signature in
 * standin.BabyPrismStandIn (stubs/java), which does the work.
 */
#include <jni.h>
#include <stdarg.h>

static jobject call(JNIEnv *env, const char *name, const char *signature, ...)
{
    jclass standIn = (*env)->FindClass(env, "standin/BabyPrismStandIn");
    if (standIn == NULL) {
        return NULL;
    }
    jmethodID method = (*env)->GetStaticMethodID(env, standIn, name, signature);
    if (method == NULL) {
        return NULL;
    }
    va_list args;
    va_start(args, signature);
    jobject result = (*env)->CallStaticObjectMethodV(env, standIn, method, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, standIn);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniGetMemoryEncryptionKey(JNIEnv *env, jobject self)
{
    return (jstring) call(env, "jniGetMemoryEncryptionKey", "()Ljava/lang/String;");
}

JNIEXPORT jstring JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniGetFileEncryptionKey(JNIEnv *env, jobject self)
{
    return (jstring) call(env, "jniGetFileEncryptionKey", "()Ljava/lang/String;");
}

JNIEXPORT jdoubleArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniGetEstimatedRgbFromSpectrals(JNIEnv *env, jobject self, jdoubleArray a0)
{
    return (jdoubleArray) call(env, "jniGetEstimatedRgbFromSpectrals", "([D)[D", a0);
}

JNIEXPORT jdoubleArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniGetEstimatedRgbFromDeviceSpectrals(JNIEnv *env, jobject self, jdoubleArray a0)
{
    return (jdoubleArray) call(env, "jniGetEstimatedRgbFromDeviceSpectrals", "([D)[D", a0);
}

JNIEXPORT jdoubleArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniGetAndroidColorFromLabD65(JNIEnv *env, jobject self, jdoubleArray a0)
{
    return (jdoubleArray) call(env, "jniGetAndroidColorFromLabD65", "([D)[D", a0);
}

JNIEXPORT jdoubleArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniGetAdobeRgbFromD65Lab(JNIEnv *env, jobject self, jdoubleArray a0)
{
    return (jdoubleArray) call(env, "jniGetAdobeRgbFromD65Lab", "([D)[D", a0);
}

JNIEXPORT jdoubleArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniComputeIntermediateColors(JNIEnv *env, jobject self, jdoubleArray a0, jint a1, jint a2, jintArray a3, jint a4, jdoubleArray a5)
{
    return (jdoubleArray) call(env, "jniComputeIntermediateColors", "([DII[II[D)[D", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jdoubleArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniComputeCorrectedColors(JNIEnv *env, jobject self, jdoubleArray a0, jint a1, jint a2, jintArray a3, jint a4, jdoubleArray a5)
{
    return (jdoubleArray) call(env, "jniComputeCorrectedColors", "([DII[II[D)[D", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jdoubleArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniComputeBestSpectralMatch(JNIEnv *env, jobject self, jdoubleArray a0, jdoubleArray a1, jint a2, jintArray a3, jdoubleArray a4)
{
    return (jdoubleArray) call(env, "jniComputeBestSpectralMatch", "([D[DI[I[D)[D", a0, a1, a2, a3, a4);
}

JNIEXPORT jdoubleArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniComputeXamsSensorMatch(JNIEnv *env, jobject self, jdoubleArray a0, jint a1, jdoubleArray a2, jint a3, jint a4, jintArray a5, jint a6, jdoubleArray a7)
{
    return (jdoubleArray) call(env, "jniComputeXamsSensorMatch", "([DI[DII[II[D)[D", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jdoubleArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniComputeBestMatchesUsingLabsDelta94(JNIEnv *env, jobject self, jdoubleArray a0, jintArray a1, jintArray a2, jint a3, jdoubleArray a4, jdouble a5, jdouble a6, jdouble a7)
{
    return (jdoubleArray) call(env, "jniComputeBestMatchesUsingLabsDelta94", "([D[I[II[DDDD)[D", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jdoubleArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniComputeBestMatchToLabsUsingCorrectionParameters(JNIEnv *env, jobject self, jdoubleArray a0, jintArray a1, jintArray a2, jint a3, jdoubleArray a4, jintArray a5, jdoubleArray a6)
{
    return (jdoubleArray) call(env, "jniComputeBestMatchToLabsUsingCorrectionParameters", "([D[I[II[D[I[D)[D", a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jdoubleArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniComputeWeightedAverageOfLabColors(JNIEnv *env, jobject self, jdoubleArray a0, jdoubleArray a1)
{
    return (jdoubleArray) call(env, "jniComputeWeightedAverageOfLabColors", "([D[D)[D", a0, a1);
}

JNIEXPORT jdoubleArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniApplyCameraCorrectionMatrix(JNIEnv *env, jobject self, jint a0, jint a1, jint a2, jdoubleArray a3, jdoubleArray a4, jintArray a5, jdoubleArray a6)
{
    return (jdoubleArray) call(env, "jniApplyCameraCorrectionMatrix", "(III[D[D[I[D)[D", a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jdoubleArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniGetLabValuesFromPatches(JNIEnv *env, jobject self, jdoubleArray a0, jdoubleArray a1, jdoubleArray a2, jdoubleArray a3, jint a4, jint a5, jdoubleArray a6, jdoubleArray a7, jdoubleArray a8, jint a9)
{
    return (jdoubleArray) call(env, "jniGetLabValuesFromPatches", "([D[D[D[DII[D[D[DI)[D", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9);
}

JNIEXPORT jdoubleArray JNICALL Java_com_fendador_mobilesdks_BabyPrism_jniGetLabValuePairFromPatches(JNIEnv *env, jobject self, jdoubleArray a0, jdoubleArray a1, jdoubleArray a2, jdoubleArray a3, jdoubleArray a4, jint a5, jint a6, jdoubleArray a7, jdoubleArray a8, jdoubleArray a9, jdoubleArray a10, jdoubleArray a11, jint a12, jint a13, jdoubleArray a14, jdoubleArray a15, jdoubleArray a16, jdoubleArray a17, jint a18, jstring a19, jboolean a20, jdoubleArray a21, jdoubleArray a22, jdoubleArray a23, jdoubleArray a24, jdoubleArray a25, jstring a26, jstring a27, jstring a28, jstring a29)
{
    return (jdoubleArray) call(env, "jniGetLabValuePairFromPatches", "([D[D[D[D[DII[D[D[D[D[DII[D[D[D[DILjava/lang/String;Z[D[D[D[D[DLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)[D", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17, a18, a19, a20, a21, a22, a23, a24, a25, a26, a27, a28, a29);
}
