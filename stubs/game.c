/* Stand-in for the native game (libgame.so): each native method that GameActivity calls logs
 * its name and arguments through android.util.Log with tag "game". */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define GAME(name) JNIEXPORT void JNICALL Java_com_beldara_warastore_GameActivity_##name

static void put(char *buf, size_t size, const char *text) {
    size_t used = strlen(buf);
    snprintf(buf + used, size - used, "%s", text);
}

static void putString(JNIEnv *env, char *buf, size_t size, jstring s) {
    const char *chars;
    if (s == NULL) { put(buf, size, "null"); return; }
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    put(buf, size, chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void logCall(JNIEnv *env, const char *head, int count, jstring a, jstring b, jstring c, const char *tail) {
    char buf[8192] = "";
    jstring args[3] = {a, b, c};
    int i;
    jclass log;
    jmethodID method;
    put(buf, sizeof buf, head);
    for (i = 0; i < count; i++) {
        if (i > 0) put(buf, sizeof buf, ", ");
        putString(env, buf, sizeof buf, args[i]);
    }
    if (tail != NULL) put(buf, sizeof buf, tail);
    put(buf, sizeof buf, ")");
    log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) return;
    method = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (method == NULL) return;
    (*env)->CallStaticIntMethod(env, log, method, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, buf));
}

GAME(purchaseSuccess)(JNIEnv *env, jclass cls, jstring receipt, jstring signature, jstring item) {
    logCall(env, "purchaseSuccess(", 3, receipt, signature, item, NULL);
}

GAME(purchaseFailed)(JNIEnv *env, jclass cls) { logCall(env, "purchaseFailed(", 0, NULL, NULL, NULL, NULL); }

GAME(LoginResult)(JNIEnv *env, jclass cls, jint result, jstring token) {
    char head[32];
    snprintf(head, sizeof head, "LoginResult(%d, ", (int) result);
    logCall(env, head, 1, token, NULL, NULL, NULL);
}

GAME(Restart)(JNIEnv *env, jclass cls) { logCall(env, "Restart(", 0, NULL, NULL, NULL, NULL); }

GAME(SetPushToken)(JNIEnv *env, jclass cls, jstring token) { logCall(env, "SetPushToken(", 1, token, NULL, NULL, NULL); }

GAME(FbAddInviteFriend)(JNIEnv *env, jclass cls, jstring id) { logCall(env, "FbAddInviteFriend(", 1, id, NULL, NULL, NULL); }

GAME(FbRequestInviteFriends)(JNIEnv *env, jclass cls) { logCall(env, "FbRequestInviteFriends(", 0, NULL, NULL, NULL, NULL); }

GAME(AddFriendForKakao)(JNIEnv *env, jclass cls, jstring id, jstring name) {
    logCall(env, "AddFriendForKakao(", 2, id, name, NULL, NULL);
}

GAME(EndFriendForKakao)(JNIEnv *env, jclass cls) { logCall(env, "EndFriendForKakao(", 0, NULL, NULL, NULL, NULL); }

GAME(ReceiveMessageFromKakao)(JNIEnv *env, jclass cls, jint result) {
    char head[48];
    snprintf(head, sizeof head, "ReceiveMessageFromKakao(%d", (int) result);
    logCall(env, head, 0, NULL, NULL, NULL, NULL);
}

GAME(SetMyProfile)(JNIEnv *env, jclass cls, jstring id, jstring nickname, jstring thumbnail) {
    logCall(env, "SetMyProfile(", 3, id, nickname, thumbnail, NULL);
}

GAME(SetVersion)(JNIEnv *env, jclass cls, jstring version, jstring uuid) {
    logCall(env, "SetVersion(", 2, version, uuid, NULL, NULL);
}

GAME(SetImageData)(JNIEnv *env, jclass cls, jstring key, jbyteArray data) {
    char tail[48];
    snprintf(tail, sizeof tail, ", %d bytes", data == NULL ? 0 : (int) (*env)->GetArrayLength(env, data));
    logCall(env, "SetImageData(", 1, key, NULL, NULL, tail);
}
