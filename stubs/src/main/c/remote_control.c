/*
 * Stand-in for the remote-control screen library (a device part): keeps the state it is given
 * (scale, colour depth, rotation, pause) and hands frames of its blank screen back through the
 * Java callback given to nativeInit: one frame on start, then one after each acknowledgement.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define SCREEN_WIDTH 320
#define SCREEN_HEIGHT 480
#define SCREEN_BPP 16

static jclass callbackClass;
static jmethodID callbackMethod;
static int started;
static int paused;
static int scale = 1;
static int bpp = SCREEN_BPP;
static int rotation;
static int supportedMethods;
static int currentMethod;

static void sendFrame(JNIEnv *env) {
    if (!started || paused || callbackClass == NULL || callbackMethod == NULL) {
        return;
    }
    int s = scale > 0 ? scale : 1;
    int width = (rotation == 1 || rotation == 3) ? SCREEN_HEIGHT : SCREEN_WIDTH;
    int height = (rotation == 1 || rotation == 3) ? SCREEN_WIDTH : SCREEN_HEIGHT;
    jint length = (width / s) * (height / s) * (bpp / 8);
    jbyteArray data = (*env)->NewByteArray(env, length);
    if (data == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, callbackClass, callbackMethod, data, length, (jint) 0);
    (*env)->DeleteLocalRef(env, data);
}

JNIEXPORT jint JNICALL Java_net_quaritor_mobicontrol_remotecontrol_NativeScreenEngine_nativeInit(
        JNIEnv *env, jobject self, jclass clazz, jstring name, jstring signature) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *sig = (*env)->GetStringUTFChars(env, signature, NULL);
    if (callbackClass != NULL) {
        (*env)->DeleteGlobalRef(env, callbackClass);
    }
    callbackClass = (jclass) (*env)->NewGlobalRef(env, clazz);
    callbackMethod = (*env)->GetStaticMethodID(env, clazz, n, sig);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, signature, sig);
    return callbackMethod == NULL ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_net_quaritor_mobicontrol_remotecontrol_NativeScreenEngine_nativeDone(JNIEnv *env, jobject self) {
    if (callbackClass != NULL) {
        (*env)->DeleteGlobalRef(env, callbackClass);
    }
    callbackClass = NULL;
    callbackMethod = NULL;
    return 0;
}

JNIEXPORT jint JNICALL Java_net_quaritor_mobicontrol_remotecontrol_NativeScreenEngine_nativeStart(JNIEnv *env, jobject self) {
    started = 1;
    paused = 0;
    sendFrame(env);
    return 0;
}

JNIEXPORT jint JNICALL Java_net_quaritor_mobicontrol_remotecontrol_NativeScreenEngine_nativeStop(JNIEnv *env, jobject self) {
    started = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_net_quaritor_mobicontrol_remotecontrol_NativeScreenEngine_nativePause(JNIEnv *env, jobject self) {
    paused = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_net_quaritor_mobicontrol_remotecontrol_NativeScreenEngine_nativeResume(JNIEnv *env, jobject self) {
    paused = 0;
    sendFrame(env);
    return 0;
}

JNIEXPORT jint JNICALL Java_net_quaritor_mobicontrol_remotecontrol_NativeScreenEngine_nativeSetScale(JNIEnv *env, jobject self, jint value) {
    scale = value;
    return 0;
}

JNIEXPORT jint JNICALL Java_net_quaritor_mobicontrol_remotecontrol_NativeScreenEngine_nativeChangeRotation(JNIEnv *env, jobject self, jint value) {
    rotation = value;
    return 0;
}

JNIEXPORT jint JNICALL Java_net_quaritor_mobicontrol_remotecontrol_NativeScreenEngine_nativeSetColorReduction(JNIEnv *env, jobject self, jint value) {
    bpp = value;
    return 0;
}

JNIEXPORT jint JNICALL Java_net_quaritor_mobicontrol_remotecontrol_NativeScreenEngine_nativeAck(JNIEnv *env, jobject self) {
    sendFrame(env);
    return 0;
}

JNIEXPORT jint JNICALL Java_net_quaritor_mobicontrol_remotecontrol_NativeScreenEngine_nativeGetWidth(JNIEnv *env, jclass clazz) {
    return SCREEN_WIDTH;
}

JNIEXPORT jint JNICALL Java_net_quaritor_mobicontrol_remotecontrol_NativeScreenEngine_nativeGetHeight(JNIEnv *env, jclass clazz) {
    return SCREEN_HEIGHT;
}

JNIEXPORT jint JNICALL Java_net_quaritor_mobicontrol_remotecontrol_NativeScreenEngine_nativeGetBpp(JNIEnv *env, jclass clazz) {
    return SCREEN_BPP;
}

JNIEXPORT jint JNICALL Java_net_quaritor_mobicontrol_remotecontrol_NativeScreenEngine_nativeSetSupportedRemoteControlMethods(
        JNIEnv *env, jclass clazz, jint methods) {
    supportedMethods = methods;
    currentMethod = methods;
    return 0;
}

JNIEXPORT jint JNICALL Java_net_quaritor_mobicontrol_remotecontrol_NativeScreenEngine_nativeGetCurrentRemoteControlMethod(
        JNIEnv *env, jclass clazz) {
    return currentMethod;
}

JNIEXPORT jint JNICALL Java_net_quaritor_mobicontrol_remotecontrol_NativeScreenEngine_nativeGetSupportedRemoteControlMethods(
        JNIEnv *env, jclass clazz) {
    return supportedMethods;
}

JNIEXPORT jint JNICALL Java_net_quaritor_remotecontrol_SotiDisplay_getRotation(JNIEnv *env, jobject self) {
    return rotation;
}
