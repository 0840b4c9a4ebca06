package com.oracle.cvm.channel;

/**
 * Public interface to the VMChannel interface.
 */
public interface VMChannel {

    /*
     * Get the multiplexing ID associated with this channel
     */
    int getID();

    /**
     * @return if the channel is able to send messages or not.
     */
    boolean isAbleToSendMessage();

    /**
     * Send a message with the given byte array, using the default priority.
     *
     * The payload bytes are wrapped into a new message by the implementation.
     * @param payload
     * @throws NoListenerException if the channel is not able to send
     */
    void sendMessage(byte[] payload) throws NoListenerException;

    /**
     * Send the message unless the channel is not able to send.
     *
     * @param msg The message to send.
     * @throws NoListenerException if the channel is not able to send
     */
    void sendMessage(VMMessage msg) throws NoListenerException;

    /**
     * Construct a message with the passed in parameters. Users of VMChannel may
     * use this method to get a message, setup its body etc. and then use
     * sendMessage(VMMessage) to actually send it.
     *
     * @param priority The required message priority.
     * @param buffer The message body.
     * @param offset The starting offset in buffer to build the message with.
     * @param length The number of bytes from offset in buffer to build the
     * message with.
     */
    VMMessage newMessage(int priority, byte[] buffer, int offset, int length);

    /*
     * Construct a message with the passed in parameters. Users of VMChannel may
     * use this method to get a message, setup its body etc. and then use
     * sendMessage(VMMessage) to actually send it.
     *
     * @param priority The required message priority.
     *
     * @param payload The message body.
     */
    VMMessage newMessage(int priority, byte[] payload);

    /*
     * Read a message from the Channel
     *
     * This is expected to block.
     */
    VMMessage readMessage();

    /*
     * Peek in to read a message from the Channel
     *
     * This is to be used when the caller wants the message but does not want
     * to remove it from the Channel just yet.
     */
    VMMessage peekMessage();

    /*
     * Number of messages waiting in the channel.
     */
    int size();

    /*
     * Get the state that the channel is in.
     */
    VMChannelState getState();

    /**
     * Clear out the queue.
     */
    void clear();

    /**
     * This defines the start of receiving messages sent to this channel.
     */
    void startListening(VMMessageHandler handler) throws ChannelNotAvailableException;

    /**
     * This defines the stop of receiving messages sent to this channel.
     *
     * In the case of a deferred stop, the queue is allowed to drain before
     * listening ends.
     */
    void stopListening(boolean deferred) throws ChannelNotAvailableException;
}
