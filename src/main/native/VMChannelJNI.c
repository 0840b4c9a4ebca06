/*
 * libvmchannel_dalvik: the native methods of the Dalvik side, that is
 * Linux_Dalvik.VMChannelJNI onto the queues of libvmchannel, and
 * VM.redirectStdOutErr.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#include "VMMessageQueue.h"

static jint callInt(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->CallIntMethod(env, obj,
            (*env)->GetMethodID(env, cls, name, "()I"));
}

static jobject callObject(JNIEnv *env, jobject obj, const char *name,
                          const char *signature) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->CallObjectMethod(env, obj,
            (*env)->GetMethodID(env, cls, name, signature));
}

/* A new VMMessageImpl holding the message, whose data it frees. */
static jobject newMessage(JNIEnv *env, VMMessage *m) {
    jclass cls = (*env)->FindClass(env, "com/oracle/cvm/channel/impl/VMMessageImpl");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(IIII[B)V");
    jbyteArray data = NULL;

    if (m->data != NULL) {
        data = (*env)->NewByteArray(env, m->length);
        (*env)->SetByteArrayRegion(env, data, 0, m->length, (jbyte *) m->data);
        free(m->data);
    }
    return (*env)->NewObject(env, cls, init, m->type, m->priority,
                             m->channelID, m->messageID, data);
}

JNIEXPORT void JNICALL
Java_com_oracle_cvm_channel_Linux_1Dalvik_VMChannelJNI_createChannel(
        JNIEnv *env, jclass cls, jint channel_id) {
    VMMessageQueue_createChannel(channel_id);
}

JNIEXPORT void JNICALL
Java_com_oracle_cvm_channel_Linux_1Dalvik_VMChannelJNI_deleteChannel(
        JNIEnv *env, jclass cls, jint channel_id) {
    VMMessageQueue_deleteChannel(channel_id);
}

JNIEXPORT void JNICALL
Java_com_oracle_cvm_channel_Linux_1Dalvik_VMChannelJNI_addMessageToChannel(
        JNIEnv *env, jclass cls, jint channel_id, jint queue_kind,
        jobject vmmessage) {
    jobject header = callObject(env, vmmessage, "getHeader",
                                "()Lcom/oracle/cvm/channel/VMMessageHeader;");
    jobject body = callObject(env, vmmessage, "getBody",
                              "()Lcom/oracle/cvm/channel/VMMessageBody;");
    jbyteArray data = (jbyteArray) callObject(env, body, "getData", "()[B");
    VMMessage m;

    m.type = callInt(env, header, "getType");
    m.priority = callInt(env, header, "getPriority");
    m.channelID = callInt(env, header, "getChannelID");
    m.messageID = callInt(env, header, "getMessageID");
    m.length = 0;
    m.data = NULL;
    if (data != NULL) {
        m.length = (*env)->GetArrayLength(env, data);
        m.data = (char *) (*env)->GetByteArrayElements(env, data, NULL);
    }
    VMMessageQueue_add(channel_id, queue_kind, &m);
    if (data != NULL) {
        (*env)->ReleaseByteArrayElements(env, data, (jbyte *) m.data, JNI_ABORT);
    }
}

JNIEXPORT jobject JNICALL
Java_com_oracle_cvm_channel_Linux_1Dalvik_VMChannelJNI_removeMessageFromChannel(
        JNIEnv *env, jclass cls, jint channel_id, jint queue_kind) {
    VMMessage m;

    VMMessageQueue_remove(channel_id, queue_kind, &m);
    return newMessage(env, &m);
}

JNIEXPORT jobject JNICALL
Java_com_oracle_cvm_channel_Linux_1Dalvik_VMChannelJNI_peekMessageFromChannel(
        JNIEnv *env, jclass cls, jint channel_id, jint queue_kind) {
    VMMessage m;

    if (!VMMessageQueue_peek(channel_id, queue_kind, &m)) {
        return NULL;
    }
    return newMessage(env, &m);
}

JNIEXPORT jint JNICALL
Java_com_oracle_cvm_channel_Linux_1Dalvik_VMChannelJNI_sizeOfChannel(
        JNIEnv *env, jclass cls, jint channel_id, jint queue_kind) {
    return VMMessageQueue_size(channel_id, queue_kind);
}

JNIEXPORT void JNICALL
Java_com_oracle_cvm_channel_Linux_1Dalvik_VMChannelJNI_clearChannel(
        JNIEnv *env, jclass cls, jint channel_id, jint queue_kind) {
    VMMessageQueue_clear(channel_id, queue_kind);
}

/*
 * Makes the Unix-domain stream socket at socketPath this process's stdout and
 * stderr; if nothing listens there, output stays where it was.
 */
JNIEXPORT void JNICALL
Java_com_oracle_cvm_channel_VM_redirectStdOutErr(JNIEnv *env, jclass cls,
                                                 jstring socketPath) {
    const char *path = (*env)->GetStringUTFChars(env, socketPath, NULL);
    struct sockaddr_un addr;
    int fd = socket(AF_UNIX, SOCK_STREAM, 0);

    memset(&addr, 0, sizeof(addr));
    addr.sun_family = AF_UNIX;
    strncpy(addr.sun_path, path, sizeof(addr.sun_path) - 1);
    (*env)->ReleaseStringUTFChars(env, socketPath, path);

    if (fd < 0) {
        return;
    }
    if (connect(fd, (struct sockaddr *) &addr, sizeof(addr)) == 0) {
        fflush(stdout);
        fflush(stderr);
        dup2(fd, 1);
        dup2(fd, 2);
    }
    close(fd);
}
