/*
 * libvmchannel: the message queues that the two VMs of one process share.
 * One mutex guards every queue; one condition variable tells the readers
 * blocked in VMMessageQueue_remove that a channel or a message came.
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include "VMMessageQueue.h"

typedef struct Node {
    VMMessage message;
    struct Node *next;
} Node;

typedef struct {
    Node *head;
    Node *tail;
    int size;
} Fifo;

typedef struct Channel {
    int id;
    Fifo javaPipe;
    Fifo nativePipe;
    /*
     * Threads blocked in VMMessageQueue_remove on this channel. A channel
     * deleted while some wait is unlinked but not freed: they stay blocked.
     */
    int waiters;
    struct Channel *next;
} Channel;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static Channel *channels = NULL;

static Channel *findChannel(int channelID) {
    Channel *c;

    for (c = channels; c != NULL; c = c->next) {
        if (c->id == channelID) {
            return c;
        }
    }
    return NULL;
}

static Fifo *fifoOf(Channel *c, int kind) {
    if (c == NULL) {
        return NULL;
    }
    if (kind == JAVA_PIPE) {
        return &c->javaPipe;
    }
    if (kind == NATIVE_PIPE) {
        return &c->nativePipe;
    }
    return NULL;
}

static void copyMessage(VMMessage *to, const VMMessage *from) {
    *to = *from;
    if (from->data != NULL) {
        to->data = malloc(from->length > 0 ? from->length : 1);
        memcpy(to->data, from->data, from->length);
    }
}

static void clearFifo(Fifo *f) {
    Node *n;

    while ((n = f->head) != NULL) {
        f->head = n->next;
        free(n->message.data);
        free(n);
    }
    f->tail = NULL;
    f->size = 0;
}

void VMMessageQueue_createChannel(int channelID) {
    Channel *c;

    pthread_mutex_lock(&lock);
    if (findChannel(channelID) == NULL) {
        c = calloc(1, sizeof(Channel));
        c->id = channelID;
        c->next = channels;
        channels = c;
        pthread_cond_broadcast(&changed);
    }
    pthread_mutex_unlock(&lock);
}

void VMMessageQueue_deleteChannel(int channelID) {
    Channel **p;
    Channel *c;

    pthread_mutex_lock(&lock);
    for (p = &channels; (c = *p) != NULL; p = &c->next) {
        if (c->id == channelID) {
            *p = c->next;
            clearFifo(&c->javaPipe);
            clearFifo(&c->nativePipe);
            if (c->waiters == 0) {
                free(c);
            }
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}

void VMMessageQueue_add(int channelID, int kind, const VMMessage *message) {
    Fifo *f;
    Node *n;

    pthread_mutex_lock(&lock);
    f = fifoOf(findChannel(channelID), kind);
    if (f != NULL) {
        n = malloc(sizeof(Node));
        copyMessage(&n->message, message);
        n->next = NULL;
        if (f->tail == NULL) {
            f->head = n;
        } else {
            f->tail->next = n;
        }
        f->tail = n;
        f->size++;
        pthread_cond_broadcast(&changed);
    }
    pthread_mutex_unlock(&lock);
}

void VMMessageQueue_remove(int channelID, int kind, VMMessage *message) {
    Channel *c;
    Fifo *f;
    Node *n;

    pthread_mutex_lock(&lock);
    /* Wait for the channel, then for a message on that very channel. */
    while ((f = fifoOf(c = findChannel(channelID), kind)) == NULL) {
        pthread_cond_wait(&changed, &lock);
    }
    c->waiters++;
    while (f->head == NULL) {
        pthread_cond_wait(&changed, &lock);
    }
    c->waiters--;
    n = f->head;
    f->head = n->next;
    if (f->head == NULL) {
        f->tail = NULL;
    }
    f->size--;
    pthread_mutex_unlock(&lock);

    *message = n->message;
    free(n);
}

int VMMessageQueue_peek(int channelID, int kind, VMMessage *message) {
    Fifo *f;
    int found = 0;

    pthread_mutex_lock(&lock);
    f = fifoOf(findChannel(channelID), kind);
    if (f != NULL && f->head != NULL) {
        copyMessage(message, &f->head->message);
        found = 1;
    }
    pthread_mutex_unlock(&lock);
    return found;
}

int VMMessageQueue_size(int channelID, int kind) {
    Fifo *f;
    int size = 0;

    pthread_mutex_lock(&lock);
    f = fifoOf(findChannel(channelID), kind);
    if (f != NULL) {
        size = f->size;
    }
    pthread_mutex_unlock(&lock);
    return size;
}

void VMMessageQueue_clear(int channelID, int kind) {
    Fifo *f;

    pthread_mutex_lock(&lock);
    f = fifoOf(findChannel(channelID), kind);
    if (f != NULL) {
        clearFifo(f);
    }
    pthread_mutex_unlock(&lock);
}
