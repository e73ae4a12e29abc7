/*
 * Stand-in for the app's native library, which is outside this project. It implements only
 * NfcSDKNatives.native_onTagDiscovered and writes the card UID it receives to stderr (stdout
 * would corrupt surefire's channel). 002_sdk's build compiles it; its example and tests load it.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_com_zenlevex_nfc_card_sdk_NfcSDKNatives_native_1onTagDiscovered(JNIEnv *env, jclass cls, jstring tagId)
{
    const char *uid = (*env)->GetStringUTFChars(env, tagId, NULL);
    fprintf(stderr, "native library: card discovered, UID %s\n", uid);
    fflush(stderr);
    (*env)->ReleaseStringUTFChars(env, tagId, uid);
}
