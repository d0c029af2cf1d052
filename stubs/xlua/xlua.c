/* Stand-in for the game's native Lua library libxlua.so: the natives that Java calls, each printing what the
 * Lua side received through Java's System.out. */
#include <jni.h>
#include <stdio.h>

static void print(JNIEnv *env, const char *what, jstring a, jstring b) {
    const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
    const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
    char line[4096];
    snprintf(line, sizeof line, "xlua %s %s%s%s", what, sa ? sa : "", sb ? " " : "", sb ? sb : "");
    if (sa) (*env)->ReleaseStringUTFChars(env, a, sa);
    if (sb) (*env)->ReleaseStringUTFChars(env, b, sb);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_mirinor_pet_MirinorHelper_nativeSetContext(JNIEnv *env, jclass cls, jobject context, jobject assets) {
    print(env, "nativeSetContext", NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_mirinor_pet_MirinorHelper_pushSDTCheckResult(JNIEnv *env, jclass cls, jstring json) {
    print(env, "pushSDTCheckResult", json, NULL);
}

JNIEXPORT void JNICALL Java_com_mirinor_pet_MirinorHelper_callLuaFunctionWithJsonData(JNIEnv *env, jclass cls, jstring json) {
    print(env, "callLuaFunctionWithJsonData", json, NULL);
}

JNIEXPORT jint JNICALL Java_com_mirinor_pet_LuaJavaBridge_callLuaGlobalFunctionWithString(JNIEnv *env, jclass cls, jstring function, jstring value) {
    print(env, "callLuaGlobalFunctionWithString", function, value);
    return 0;
}
