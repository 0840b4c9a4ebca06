package com.oracle.cvm.channel.Linux_Dalvik;

import com.oracle.cvm.channel.VMMessage;
import com.oracle.cvm.channel.impl.VMMessageImpl;
import com.oracle.cvm.channel.impl.VMMessageQueue;

import java.util.logging.Logger;

/**
 * Per-channel queue backed by native code. It keeps only the channel id; all message storage is on
 * the native side.
 */
public class VMMessageQueueImpl implements VMMessageQueue {

    private static Logger logger = Logger.getLogger(VMMessageQueueImpl.class.getName());

    private int id;

    public VMMessageQueueImpl(final int id) {
        super();
        this.id = id;
    }

    /**
     * Holds no Java-side resources, so there is nothing to release.
     */
    public void close() {

    }

    // Outgoing messages go to the Java pipe, incoming ones are read from the native pipe.
    @Override
    public void sendMessage(VMMessage m) {
        // The cast means only VMMessageImpl instances can be sent; any other VMMessage fails with
        // ClassCastException.
        VMChannelJNI.addMessageToChannel(id, JAVA_PIPE, (VMMessageImpl) m);
    }

    /*
     * If block is true, this is a read operation that removes the message and
     * blocks until one is available. If block is false this is a peek
     * operation.
     */
    @Override
    public VMMessage readMessage(boolean block) {
        if (block) {
            return VMChannelJNI.removeMessageFromChannel(id, NATIVE_PIPE);
        } else {
            return VMChannelJNI.peekMessageFromChannel(id, NATIVE_PIPE);
        }
    }

    @Override
    public void clear() {
        // Clearing and counting apply only to the incoming queue, never to messages already sent.
        VMChannelJNI.clearChannel(id, NATIVE_PIPE);
    }

    @Override
    public int size() {
        return VMChannelJNI.sizeOfChannel(id, NATIVE_PIPE);
    }
}
