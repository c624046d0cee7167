/*
 * Stand-in for the card reader maker's JNI wrapper (libMelleMexIDCReaderSDKWrapper): the native
 * methods of com.mellemex.cloud.IDCReaderWrapper.IDCReaderSDKWrapper, handed on to the decoder
 * stand-in. No licence data is read and nothing is decoded.
 */
#include <jni.h>
#include "wltdecode.h"

JNIEXPORT jint JNICALL
Java_com_mellemex_cloud_IDCReaderWrapper_IDCReaderSDKWrapper_wltInit(JNIEnv *env, jclass cls, jstring dir) {
    const char *path;
    jint result;
    if (dir == NULL) return -1;
    path = (*env)->GetStringUTFChars(env, dir, NULL);
    if (path == NULL) return -1;
    result = wlt_init(path);
    (*env)->ReleaseStringUTFChars(env, dir, path);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_mellemex_cloud_IDCReaderWrapper_IDCReaderSDKWrapper_wltGetBMP(JNIEnv *env, jclass cls, jbyteArray photo, jbyteArray licence) {
    if (photo == NULL) return 0;
    return wlt_write_photo();
}
