/*
 * Stand-in for the aruco_opencv native library, which is not in the repository and can't be had:
 * a thin JNI layer that hands CropMarkExtractorAruco.jniGetArucoCorners to
 * standin.ArucoStandIn.jniGetArucoCorners (stubs/java), which detects the markers with OpenCV.
 */
#include <jni.h>

JNIEXPORT jfloatArray JNICALL Java_com_fendador_targetextraction_CropMarkExtractorAruco_jniGetArucoCorners(JNIEnv *env, jobject self, jlong gray, jlong color)
{
    jclass standIn = (*env)->FindClass(env, "standin/ArucoStandIn");
    if (standIn == NULL) {
        return NULL;
    }
    jmethodID method = (*env)->GetStaticMethodID(env, standIn, "jniGetArucoCorners", "(JJ)[F");
    if (method == NULL) {
        return NULL;
    }
    return (jfloatArray) (*env)->CallStaticObjectMethod(env, standIn, method, gray, color);
}
