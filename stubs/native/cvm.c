/*
 * Stand-in for libcvm, the CVM: the second Java VM of the process, which is
 * not rebuilt here. It implements VM.launchCVM: it prints the argument vector
 * it was given, then plays the CVM's side of the channel protocol on the
 * queues of libvmchannel until channel 0 is deleted. Each channel that the
 * Java side creates echoes back what is sent on it, and so do plain messages
 * on channel 0.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#include "VMMessageQueue.h"

static int nextMessageID = 1;

/* Answers on channel 0 with a control message about channelID. */
static void reply(VMMessageType type, int channelID) {
    VMMessage m = { type, 1, channelID, nextMessageID++, 0, NULL };

    VMMessageQueue_add(0, NATIVE_PIPE, &m);
}

/* Sends back each message that the Java side sends on a channel. */
static void *echo(void *arg) {
    int channelID = (int) (intptr_t) arg;
    VMMessage m;

    for (;;) {
        VMMessageQueue_remove(channelID, JAVA_PIPE, &m);
        VMMessageQueue_add(channelID, NATIVE_PIPE, &m);
        free(m.data);
    }
    return NULL;
}

JNIEXPORT jint JNICALL
Java_com_oracle_cvm_channel_VM_launchCVM(JNIEnv *env, jclass cls,
                                         jobjectArray args) {
    jsize i, count = (*env)->GetArrayLength(env, args);
    pthread_t thread;
    VMMessage m;

    printf("cvm stand-in:");
    for (i = 0; i < count; i++) {
        jstring arg = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);

        printf(" %s", chars);
        (*env)->ReleaseStringUTFChars(env, arg, chars);
    }
    printf("\n");
    fflush(stdout);

    for (;;) {
        VMMessageQueue_remove(0, JAVA_PIPE, &m);
        switch (m.type) {
            case CONTROL_MESSAGE_CREATE_CHANNEL:
                VMMessageQueue_createChannel(m.channelID);
                pthread_create(&thread, NULL, echo, (void *) (intptr_t) m.channelID);
                pthread_detach(thread);
                reply(CONTROL_MESSAGE_CREATE_CHANNEL_CONF, m.channelID);
                reply(CONTROL_MESSAGE_START_LISTENING, m.channelID);
                break;

            case CONTROL_MESSAGE_START_LISTENING:
                reply(CONTROL_MESSAGE_START_LISTENING_CONF, m.channelID);
                break;

            case CONTROL_MESSAGE_STOP_LISTENING:
                reply(CONTROL_MESSAGE_STOP_LISTENING_CONF, m.channelID);
                break;

            case CONTROL_MESSAGE_DELETE_CHANNEL:
                if (m.channelID == 0) {
                    /* The CVM ends; no confirmation for channel 0. */
                    return 0;
                }
                reply(CONTROL_MESSAGE_DELETE_CHANNEL_CONF, m.channelID);
                break;

            case PLAIN_MESSAGE:
                VMMessageQueue_add(0, NATIVE_PIPE, &m);
                break;

            default:
                /* Confirmations from the Java side: nothing to do. */
                break;
        }
        free(m.data);
    }
}
