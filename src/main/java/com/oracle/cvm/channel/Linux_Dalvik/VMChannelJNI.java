package com.oracle.cvm.channel.Linux_Dalvik;

import com.oracle.cvm.channel.VMMessage;
import com.oracle.cvm.channel.impl.VMMessageImpl;

/**
 * Native entry points for the channel queues. Each channel is addressed by its id and has separate
 * queues selected by queue_kind. VMMessageQueueImpl writes outgoing messages to one queue and
 * reads, peeks, sizes and clears only the other.
 */
public final class VMChannelJNI {

    /**
     * Invoked to request the native code to create the handle on native side.
     */
    public static native void createChannel(int channel_id);

    /**
     * Invoked to request the native code to delete/clear the handle on native
     * side.
     */
    public static native void deleteChannel(int channel_id);

    /**
     * Adds the specified message to the queue with the specified queue_kind of
     * the specified channel.
     */
    public static native void addMessageToChannel(int channel_id, int queue_kind, VMMessageImpl vmmessage);

    /**
     * Removes a message from the head of the queue with the specified
     * queue_kind of the specified channel.
     *
     * This is a blocking call.
     */
    public static native VMMessage removeMessageFromChannel(int channel_id, int queue_kind);

    /**
     * Gets a message from the head of the queue with the specified queue_kind
     * and returns it without removing it from the queue.
     */
    public static native VMMessage peekMessageFromChannel(int channel_id, int queue_kind);

    /**
     * Returns the number of messages waiting in the queue with the specified
     * queue kind of the specified channel.
     */
    public static native int sizeOfChannel(int channel_id, int queue_kind);

    /**
     * Clears the queue with the specified queue kind of the specified channel
     * of all the messages.
     */
    public static native void clearChannel(int channel_id, int queue_kind);
}
