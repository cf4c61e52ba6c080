/*
 * Device stand-in for the product's native library tmEncrypt (libtmEncrypt.so), which can't be had.
 * The build compiles it for the machine it runs on (target/native), so that TmEncrypt.encryptStr,
 * the one call the app makes, runs. It encrypts nothing: the string comes back as given.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_pelsavio_tmmssuite_encrypt_TmEncrypt_encryptStr(JNIEnv *env, jclass clazz, jstring content, jint flag)
{
    return content;
}
