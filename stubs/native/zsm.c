/*
 * Stand-in for the native library "zsm" (libzsm.so), which the SDK loads in ZSMClientBase
 * with System.loadLibrary("zsm"). The real library is not available here; this one gives the
 * two JNI entry points that the Kotlin code declares, so that a client can be built and pinged.
 * Built by the Maven build (exec-maven-plugin, gcc) into target/native/libzsm.so.
 */
#include <jni.h>

static int initialized = 0;

/* private external fun initialize(): native set-up, run once per client construction. */
JNIEXPORT void JNICALL
Java_com_jaldetra_zsm_core_ZSMClientBase_initialize(JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    initialized = 1;
}

/* external fun invokeNativePing(): String, answers whether initialize() has run. */
JNIEXPORT jstring JNICALL
Java_com_jaldetra_zsm_core_ZSMClientBase_invokeNativePing(JNIEnv *env, jobject self) {
    (void) self;
    return (*env)->NewStringUTF(env, initialized ? "pong" : "pong (not initialized)");
}
