/*
 * Device stand-in for the OpenVPN client's native helper library nativeapi (libnativeapi.so), which
 * can't be had. The build compiles it for the machine it runs on (target/native), so that the calls the
 * app makes run: NativeAPI.getTargetArchABI names this machine's Android ABI (the OpenVPN binary's file
 * name carries it), NativeAPI.close closes a descriptor.
 */
#include <jni.h>
#include <unistd.h>

JNIEXPORT jstring JNICALL
Java_org_alrolin_android_NativeAPI_getTargetArchABI(JNIEnv *env, jclass clazz)
{
#if defined(__aarch64__)
    return (*env)->NewStringUTF(env, "arm64-v8a");
#elif defined(__x86_64__)
    return (*env)->NewStringUTF(env, "x86_64");
#elif defined(__arm__)
    return (*env)->NewStringUTF(env, "armeabi-v7a");
#else
    return (*env)->NewStringUTF(env, "x86");
#endif
}

JNIEXPORT void JNICALL
Java_org_alrolin_android_NativeAPI_close(JNIEnv *env, jclass clazz, jint socket)
{
    close(socket);
}
