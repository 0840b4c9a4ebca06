/*
 * The message queues that the two VMs of one process share.
 *
 * Each channel has one FIFO per pipe kind: JAVA_PIPE is written by the Java
 * side and read by the CVM, NATIVE_PIPE is written by the CVM and read by the
 * Java side.
 */
#ifndef VMMESSAGEQUEUE_H
#define VMMESSAGEQUEUE_H

/* Message types, should match com.oracle.cvm.channel.impl.VMMessageTypes */
typedef enum {
    PLAIN_MESSAGE                        = 0x00,
    CONTROL_MESSAGE_VM_INIT_DONE         = 0x11,
    CONTROL_MESSAGE_CREATE_CHANNEL       = 0x22,
    CONTROL_MESSAGE_CREATE_CHANNEL_CONF  = 0x33,
    CONTROL_MESSAGE_START_LISTENING      = 0x44,
    CONTROL_MESSAGE_START_LISTENING_CONF = 0x55,
    CONTROL_MESSAGE_STOP_LISTENING       = 0x66,
    CONTROL_MESSAGE_STOP_LISTENING_CONF  = 0x77,
    CONTROL_MESSAGE_DELETE_CHANNEL       = 0x88,
    CONTROL_MESSAGE_DELETE_CHANNEL_CONF  = 0x99
} VMMessageType;

/* Pipe kinds, should match com.oracle.cvm.channel.impl.VMMessageQueue */
#define JAVA_PIPE   0x11
#define NATIVE_PIPE 0x22

typedef struct {
    VMMessageType type;
    int priority;
    int channelID;
    int messageID;
    int length;     /* number of bytes in data */
    char *data;     /* NULL when the message carries none */
} VMMessage;

/* Creates the channel's queues; creating an ID that exists keeps it. */
void VMMessageQueue_createChannel(int channelID);

/* Deletes the channel and the messages in its queues. */
void VMMessageQueue_deleteChannel(int channelID);

/* Adds a copy of the message to the queue; dropped if no such channel. */
void VMMessageQueue_add(int channelID, int kind, const VMMessage *message);

/*
 * Removes the message at the head of the queue into *message, blocking until
 * there is one. The caller frees message->data.
 */
void VMMessageQueue_remove(int channelID, int kind, VMMessage *message);

/*
 * Copies the message at the head of the queue into *message and returns 1,
 * or returns 0 when the queue is empty. The caller frees message->data.
 */
int VMMessageQueue_peek(int channelID, int kind, VMMessage *message);

int VMMessageQueue_size(int channelID, int kind);

void VMMessageQueue_clear(int channelID, int kind);

#endif
